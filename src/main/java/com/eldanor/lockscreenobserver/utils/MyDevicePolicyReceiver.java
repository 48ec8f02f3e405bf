/*
 * A device-admin receiver that counts failed screen unlocks and passes each unlock result to
 * LoginService. On a failed unlock it first adds one to a stored counter, then asks
 * DevicePolicyManager for the system's count, falling back to the stored count if that call
 * throws. On a successful unlock it resets the stored counter to zero. Both paths start
 * LoginService with the count.
 */
package com.eldanor.lockscreenobserver.utils;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.eldanor.lockscreenobserver.login.LoginService;

public class MyDevicePolicyReceiver extends DeviceAdminReceiver
{
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) 
    {
        return "Requesting to disable Device Admin";
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) 
    {
        super.onDisabled(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent)
    {
        super.onEnabled(context, intent);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent)
    {
        // This stays zero only if both lookups below leave it unset.
        int attempts = 0;
        
        try {
            AppPreferences.getInstance().incrementFailedLogins(context);
        } catch (final Exception e) {
            Log.w(getClass().getSimpleName(), 
                "onPasswordFailed/increment: " + e.getLocalizedMessage(), e);
        }

        try {
            final DevicePolicyManager dpm = getManager(context);
            
            // This call throws when the admin lacks the watch-login policy, which sends control to
            // the stored-count fallback.
            attempts = dpm.getCurrentFailedPasswordAttempts();
        } catch (final Exception e) {
            // The stored count already includes this failure if the increment above worked, so a
            // stored 2 becomes 3 and 3 is sent.
            attempts = AppPreferences.getInstance().getFailedLogins(context);

            Log.w(getClass().getSimpleName(), "onPasswordFailed: " + e.getLocalizedMessage());
        }

        startLoginService(attempts, context);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent)
    {
        try {
            AppPreferences.getInstance().setFailedLogins(0, context);
        } catch (final Exception e) {
            Log.w(getClass().getSimpleName(), 
                "onPasswordSucceeded: " + e.getLocalizedMessage(), e);
        }

        // Zero is sent even if resetting the stored counter failed.
        startLoginService(0, context);
    }

    private void startLoginService(int attempts, Context context)
    {
        final Intent service = new Intent(context, LoginService.class);

        // LoginService reads the count under this key.
        service.putExtra("EXTRA_LOGIN_ATTEMPTS", attempts);

        context.startService(service);
    }
}
