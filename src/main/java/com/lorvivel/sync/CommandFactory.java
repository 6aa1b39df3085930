/*
 * Maps an integer command code to a concrete Command class, once for codes carried in a service
 * Intent and once for codes stored in a command's JSON form. For the codes both methods handle
 * they map to the same class, so a command saved with Command.toJson comes back as the same type
 * through fromJson, with that class's JSON constructor restoring its own fields. Unknown codes,
 * the reserved codes with no class, and null input all yield null, so callers must check the
 * result before running it.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import org.json.JSONObject;

public class CommandFactory {

    /**
     * The code comes from the com.lorvivel.android.EXTRA_COMMAND extra, the same key the static
     * start helpers such as PostEventCommand.startEventPost write; a missing extra gives -1, which
     * matches no case. A null intent returns null without reading anything.
     */
    public static Command fromIntent(Service service, Intent intent) {
        Command instance = null;
        if (intent != null) {
            int instruction = intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1);
            // Each case passes the Intent to the class's Intent constructor, which reads its own
            // extras from it; a code with no assignment leaves the switch with instance still
            // null.
            switch (instruction) {
                case 1:
                    instance = new AuthCommand(service, intent);
                    break;
                case 2:
                    instance = new RegisterUserCommand(service, intent);
                    break;
                case 3:
                    instance = new NodeRefresher(service, intent);
                    break;
                case 4:
                    instance = new FetchAuthorizedAppsCommand(service, intent);
                    break;
                case 5:
                    instance = new ConfirmPhoneCommand(service, intent);
                    break;
                case 7:
                    instance = new SyncBluetoothDevicesCommand(service, intent);
                    break;
                case 8:
                    instance = new SyncCollectedLocationsAndActivitiesCommand(service, intent);
                    break;
                case 12:
                    instance = new FetchDevicesCommand(service, intent);
                    break;
                case 13:
                    instance = new FetchCapabilitiesCommand(service, intent);
                    break;
                case 18:
                    instance = new SyncLabelsCommand(service, intent);
                    break;
                case 20:
                    instance = new StartWifiScanCommand(service, intent);
                    break;
                case 21:
                    instance = new ServiceRestarterAlarm(service, intent);
                    break;
                // 22 is the code LocationRegistrationCommand.startRegistration puts in its Intent,
                // together with the register flag that constructor reads.
                case 22:
                    instance = new LocationRegistrationCommand(service, intent);
                    break;
                case 24:
                    instance = new SyncBluetoothGattCommand(service, intent);
                    break;
                case 25:
                    instance = new FetchEventDefinitionsCommand(service, intent);
                    break;
                // 26 matches the Intent built by PostEventCommand.startEventPost, and 27 the one
                // built by PushRegistrationCommand.startPushRegistration.
                case 26:
                    instance = new PostEventCommand(service, intent);
                    break;
                case 27:
                    instance = new PushRegistrationCommand(service, intent);
                    break;
                case 28:
                    instance = new GetExactLocationCommand(service, intent);
                    break;
                case 38:
                    instance = new SyncDeviceStatesCommand(service, intent);
                    break;
                case 39:
                    instance = new RetryPendingCommands(service, intent);
                    break;
                case 40:
                    instance = new SyncSubscriptionsCommand(service, intent);
                    break;
                case 43:
                    // No command of the SDK carries code 43.
                    break;
                case 44:
                    // No command of the SDK carries code 44.
                    break;
                case 45:
                    instance = new VersionChecker(service, intent);
                    break;
                case 47:
                    instance = new RatatouilleLoggingCommand(service, intent);
                    break;
                case 50:
                    instance = new SubscribeEventCommand(service, intent);
                    break;
                case 51:
                    // No command of the SDK carries code 51.
                    break;
                case 55:
                    instance = new SyncSensorsCommand(service, intent);
                    break;
                case 56:
                    instance = new LorvivelStarter(service, intent);
                    break;
                case 57:
                    // No command of the SDK carries code 57.
                    break;
                case 60:
                    instance = new SyncVisibleDevicesCommand(service, intent);
                    break;
                // SyncHelper's secondary sync sends 61.
                case 61:
                    instance = new LabelsRefresher(service, intent);
                    break;
                // SendLogCommand takes its sync source from this Intent, whereas its JSON
                // constructor always sets a fixed one.
                case 62:
                    instance = new SendLogCommand(service, intent);
                    break;
            }
        }
        return instance;
    }

    /**
     * Reads the code from the command key that Command.toJson writes; optInt returns -1 when the
     * key is missing or not a number, and -1 matches no case. A null json returns null.
     */
    public static Command fromJson(Service service, JSONObject json) {
        Command instance = null;
        if (json != null) {
            int instruction = json.optInt("command", -1);
            // Codes 5, 28 and 39, which fromIntent handles, have no case here, so JSON holding one
            // of them yields null.
            switch (instruction) {
                // Each JSON constructor first runs Command's, which restores command, creationTime
                // and retryCount, then reads the subclass's own keys as its writeParams wrote
                // them.
                case 1:
                    instance = new AuthCommand(service, json);
                    break;
                case 2:
                    instance = new RegisterUserCommand(service, json);
                    break;
                case 3:
                    instance = new NodeRefresher(service, json);
                    break;
                case 4:
                    instance = new FetchAuthorizedAppsCommand(service, json);
                    break;
                case 7:
                    instance = new SyncBluetoothDevicesCommand(service, json);
                    break;
                case 8:
                    instance = new SyncCollectedLocationsAndActivitiesCommand(service, json);
                    break;
                case 12:
                    instance = new FetchDevicesCommand(service, json);
                    break;
                case 13:
                    instance = new FetchCapabilitiesCommand(service, json);
                    break;
                case 18:
                    instance = new SyncLabelsCommand(service, json);
                    break;
                case 20:
                    instance = new StartWifiScanCommand(service, json);
                    break;
                case 21:
                    instance = new ServiceRestarterAlarm(service, json);
                    break;
                case 22:
                    instance = new LocationRegistrationCommand(service, json);
                    break;
                case 24:
                    instance = new SyncBluetoothGattCommand(service, json);
                    break;
                case 25:
                    instance = new FetchEventDefinitionsCommand(service, json);
                    break;
                case 26:
                    instance = new PostEventCommand(service, json);
                    break;
                case 27:
                    instance = new PushRegistrationCommand(service, json);
                    break;
                case 38:
                    instance = new SyncDeviceStatesCommand(service, json);
                    break;
                case 40:
                    instance = new SyncSubscriptionsCommand(service, json);
                    break;
                case 43:
                    // No command of the SDK carries code 43.
                    break;
                case 44:
                    // No command of the SDK carries code 44.
                    break;
                case 45:
                    instance = new VersionChecker(service, json);
                    break;
                case 47:
                    instance = new RatatouilleLoggingCommand(service, json);
                    break;
                case 50:
                    instance = new SubscribeEventCommand(service, json);
                    break;
                case 51:
                    // No command of the SDK carries code 51.
                    break;
                case 55:
                    instance = new SyncSensorsCommand(service, json);
                    break;
                case 56:
                    instance = new LorvivelStarter(service, json);
                    break;
                case 57:
                    // No command of the SDK carries code 57.
                    break;
                case 60:
                    instance = new SyncVisibleDevicesCommand(service, json);
                    break;
                case 61:
                    instance = new LabelsRefresher(service, json);
                    break;
                case 62:
                    instance = new SendLogCommand(service, json);
                    break;
            }
        }
        return instance;
    }
}
