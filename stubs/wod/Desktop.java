/*
 * Properties the launcher leaves unset print as name=null, because System.getProperty returns null
 * for them.
 */
package wod;

/**
 * Stand-in for the game (wod.Desktop in WorldOfDominion-legacy.jar), which is not to be had:
 * prints the settings the launcher started it with and ends with exit code 0.
 */
public class Desktop {
    public static void main(String[] arguments) {
        System.out.println("working folder=" + System.getProperty("user.dir"));
        for (var name : new String[] { "user.home", "roa.accountDir", "roa.saveDir", "roa.worldStateDir", "sw.authUrl" }) System.out.println(name + "=" + System.getProperty(name));
    }
}
