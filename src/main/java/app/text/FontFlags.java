/*
 * Reports a private static flag that this class never assigns, so it reads false.
 */
package app.text;

public class FontFlags
{
    private static boolean enabled;

    public static boolean isEnabled()
    {
        return enabled;
    }
}
