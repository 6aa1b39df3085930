package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Maps command codes to Command subclasses. New commands carry the code in the EXTRA_COMMAND
 * extra, stored ones in the "command" key written by Command.toJson, so both switches must agree
 * for a command to survive being stored.
 */
public class CommandFactory {

    public static Command fromIntent(Service service, Intent intent) {
        Command instance = null;
        if (intent != null) {
            // A missing extra reads as -1, which matches no case.
            int instruction = intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1);
            // Unknown codes and a null intent give null; callers must handle it.
            switch (instruction) {
                case 1:
                    // TEMP until issue 9: instance = new AuthCommand(service, intent);
                    break;
                // RegisterUserCommand extends AuthCommand but has its own code; the code, not the
                // type, picks the class.
                case 2:
                    // TEMP until issue 9: instance = new RegisterUserCommand(service, intent);
                    break;
                case 3:
                    // TEMP until issue 9: instance = new Code3Command(service, intent);
                    break;
                case 4:
                    // TEMP until issue 9: instance = new Code4Command(service, intent);
                    break;
                // Code 5 appears only here; fromJson has no case for it, so a stored code 5
                // command restores as null. The same holds for 28 and 39.
                case 5:
                    // TEMP until issue 9: instance = new Code5Command(service, intent);
                    break;
                case 7:
                    // TEMP until issue 9: instance = new Code7Command(service, intent);
                    break;
                case 8:
                    // TEMP until issue 9: instance = new Code8Command(service, intent);
                    break;
                case 12:
                    // TEMP until issue 9: instance = new Code12Command(service, intent);
                    break;
                case 13:
                    // TEMP until issue 9: instance = new Code13Command(service, intent);
                    break;
                case 18:
                    // TEMP until issue 9: instance = new Code18Command(service, intent);
                    break;
                case 20:
                    // TEMP until issue 9: instance = new Code20Command(service, intent);
                    break;
                case 21:
                    // TEMP until issue 9: instance = new Code21Command(service, intent);
                    break;
                // 22, 26 and 27 are written by the static start helpers of
                // LocationRegistrationCommand, PostEventCommand and PushRegistrationCommand.
                case 22:
                    // TEMP until issue 9: instance = new LocationRegistrationCommand(service, intent);
                    break;
                case 24:
                    // TEMP until issue 9: instance = new Code24Command(service, intent);
                    break;
                case 25:
                    // TEMP until issue 9: instance = new Code25Command(service, intent);
                    break;
                case 26:
                    // TEMP until issue 9: instance = new PostEventCommand(service, intent);
                    break;
                case 27:
                    // TEMP until issue 9: instance = new PushRegistrationCommand(service, intent);
                    break;
                case 28:
                    // TEMP until issue 9: instance = new Code28Command(service, intent);
                    break;
                case 38:
                    // TEMP until issue 9: instance = new Code38Command(service, intent);
                    break;
                case 39:
                    // TEMP until issue 9: instance = new Code39Command(service, intent);
                    break;
                case 40:
                    // TEMP until issue 9: instance = new Code40Command(service, intent);
                    break;
                case 43:
                    // TEMP until issue 9: instance = new Code43Command(service, intent);
                    break;
                case 44:
                    // TEMP until issue 9: instance = new Code44Command(service, intent);
                    break;
                case 45:
                    // TEMP until issue 9: instance = new Code45Command(service, intent);
                    break;
                case 47:
                    // TEMP until issue 9: instance = new Code47Command(service, intent);
                    break;
                case 50:
                    // TEMP until issue 9: instance = new Code50Command(service, intent);
                    break;
                case 51:
                    // TEMP until issue 9: instance = new Code51Command(service, intent);
                    break;
                case 55:
                    // TEMP until issue 9: instance = new Code55Command(service, intent);
                    break;
                case 56:
                    // TEMP until issue 9: instance = new Code56Command(service, intent);
                    break;
                case 57:
                    // TEMP until issue 9: instance = new Code57Command(service, intent);
                    break;
                case 60:
                    // TEMP until issue 9: instance = new Code60Command(service, intent);
                    break;
                // Code 62 is throttled and may store itself as pending when sending is refused.
                case 62:
                    instance = new SendLogCommand(service, intent);
                    break;
            }
        }
        return instance;
    }

    /**
     * Rebuilds a stored command from its toJson form. Each subclass JSON constructor reads its own
     * keys from the same object, so they must match what its writeParams writes.
     */
    public static Command fromJson(Service service, JSONObject json) {
        Command instance = null;
        if (json != null) {
            // A missing or non-numeric "command" gives -1 and so null.
            int instruction = json.optInt("command", -1);
            switch (instruction) {
                case 1:
                    // TEMP until issue 9: instance = new AuthCommand(service, json);
                    break;
                case 2:
                    // TEMP until issue 9: instance = new RegisterUserCommand(service, json);
                    break;
                case 3:
                    // TEMP until issue 9: instance = new Code3Command(service, json);
                    break;
                case 4:
                    // TEMP until issue 9: instance = new Code4Command(service, json);
                    break;
                case 7:
                    // TEMP until issue 9: instance = new Code7Command(service, json);
                    break;
                case 8:
                    // TEMP until issue 9: instance = new Code8Command(service, json);
                    break;
                case 12:
                    // TEMP until issue 9: instance = new Code12Command(service, json);
                    break;
                case 13:
                    // TEMP until issue 9: instance = new Code13Command(service, json);
                    break;
                case 18:
                    // TEMP until issue 9: instance = new Code18Command(service, json);
                    break;
                case 20:
                    // TEMP until issue 9: instance = new Code20Command(service, json);
                    break;
                case 21:
                    // TEMP until issue 9: instance = new Code21Command(service, json);
                    break;
                case 22:
                    // TEMP until issue 9: instance = new LocationRegistrationCommand(service, json);
                    break;
                case 24:
                    // TEMP until issue 9: instance = new Code24Command(service, json);
                    break;
                case 25:
                    // TEMP until issue 9: instance = new Code25Command(service, json);
                    break;
                case 26:
                    // TEMP until issue 9: instance = new PostEventCommand(service, json);
                    break;
                case 27:
                    // TEMP until issue 9: instance = new PushRegistrationCommand(service, json);
                    break;
                case 38:
                    // TEMP until issue 9: instance = new Code38Command(service, json);
                    break;
                case 40:
                    // TEMP until issue 9: instance = new Code40Command(service, json);
                    break;
                case 43:
                    // TEMP until issue 9: instance = new Code43Command(service, json);
                    break;
                case 44:
                    // TEMP until issue 9: instance = new Code44Command(service, json);
                    break;
                case 45:
                    // TEMP until issue 9: instance = new Code45Command(service, json);
                    break;
                case 47:
                    // TEMP until issue 9: instance = new Code47Command(service, json);
                    break;
                case 50:
                    // TEMP until issue 9: instance = new Code50Command(service, json);
                    break;
                case 51:
                    // TEMP until issue 9: instance = new Code51Command(service, json);
                    break;
                case 55:
                    // TEMP until issue 9: instance = new Code55Command(service, json);
                    break;
                case 56:
                    // TEMP until issue 9: instance = new Code56Command(service, json);
                    break;
                case 57:
                    // TEMP until issue 9: instance = new Code57Command(service, json);
                    break;
                case 60:
                    // TEMP until issue 9: instance = new Code60Command(service, json);
                    break;
                // The SendLogCommand JSON constructor marks restored log commands as retries after
                // a network connection.
                case 62:
                    instance = new SendLogCommand(service, json);
                    break;
            }
        }
        // Null for a null json or a code without a case here.
        return instance;
    }
}
