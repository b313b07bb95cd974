/*
 * Parses command strings arriving through CallControlBinder and turns them into TeleSession calls.
 * runCommand and sendCommand split off an optional four-character line prefix, then send a line
 * message or dial. evaluateCondition maps keyword expressions to session actions and queries and
 * reports each as an int, which isConditionMet turns into a boolean.
 */
package com.bratanex.tele;

import android.content.Context;

import com.bratanex.dialer.contacts.ContactsSyncManager;

public class CommandHandler {

    static void runCommand(TeleSession session, String command) {
        // An optional four-character line prefix is separated from the command by ':'
        String linePrefix = null;
        // Needs at least five characters with ':' at index 4: "L001:VTS12" yields prefix "L001"
        // and command "VTS12", while "12:34" has ':' at index 2 and is dialed whole.
        if (command.length() >= 5 && command.charAt(4) == ':') {
            linePrefix = command.substring(0, 4);
            command = command.substring(5);
        }
        // "VTS12" sends "12" as a line message with the prefix; any other command is dialed with
        // the prefix and false.
        if (command.startsWith("VTS")) {
            session.sendLineMessage(command.substring(3), linePrefix);
        } else {
            session.dial(command, linePrefix, false);
        }
    }

    static boolean isConditionMet(Context context, TeleSession session, String expression) {
        // Guards charAt(0) in evaluateCondition, which expects a non-empty string.
        if (expression == null || expression.length() < 1) {
            return false;
        }
        int status = evaluateCondition(context, session, expression);
        return status > 0;
    }

    /**
     * Boolean session results map to 1 or 0, hook_state returns the session value as is, the two
     * contact actions always return 0, and unknown text returns -1, so only 1 or a positive hook
     * state counts as met.
     */
    static int evaluateCondition(Context context, TeleSession session, String expression) {
        // A leading '{' passes the whole expression, brace included, to handleSettings.
        if (expression.charAt(0) == '{') {
            return session.handleSettings(expression) ? 1 : 0;
        } else if ("online".equals(expression)) {
            return session.isPstnConnected() ? 1 : 0;
        } else if ("focus_on".equals(expression)) {
            return session.applyFilter(0, true) ? 1 : 0;
        } else if ("focus_off".equals(expression)) {
            return session.applyFilter(0, false) ? 1 : 0;
        } else if ("mute_on".equals(expression)) {
            return session.setMicMute(context, true) ? 1 : 0;
        } else if ("mute_off".equals(expression)) {
            return session.setMicMute(context, false) ? 1 : 0;
        } else if ("mute_state".equals(expression)) {
            return session.isMicMuted() ? 1 : 0;
        } else if ("rec_on".equals(expression)) {
            return session.startRecording(0) ? 1 : 0;
        } else if ("rec_off".equals(expression)) {
            return session.stopRecording() ? 1 : 0;
        } else if ("rec_state".equals(expression)) {
            return session.isRecording() ? 1 : 0;
        } else if ("hook_state".equals(expression)) {
            return session.getHandFreeState();
        } else if (expression.startsWith("handfree:")) {
            return session.setHandfreeState(expression.substring(9)) ? 1 : 0;
        } else if (expression.startsWith("play:")) {
            return session.isLineAvailable(expression.substring(5)) ? 1 : 0;
        } else if (expression.startsWith("active:")) {
            return session.onActiveMsgReceived(expression.substring(7)) ? 1 : 0;
        } else if (expression.startsWith("transfer:")) {
            return session.isPeerActive(expression.substring(9)) ? 1 : 0;
        } else if (expression.equals("hook_flash")) {
            return session.canHookFlash() ? 1 : 0;
        } else if ("hide_number".equals(expression)) {
            return session.setHideNumber(true) ? 1 : 0;
        } else if ("show_number".equals(expression)) {
            return session.setHideNumber(false) ? 1 : 0;
        } else if ("unbond".equals(expression)) {
            return session.joinUnbondDevice() ? 1 : 0;
        } else if ("bratanex.contacts.CONTACT_ADD".equals(expression)) {
            // Runs the action and still returns 0, so isConditionMet reports false.
            ContactsSyncManager.saveAllContacts(context);
            return 0;
        } else if ("bratanex.contacts.CONTACT_BREAK".equals(expression)) {
            ContactsSyncManager.cancelImport();
            return 0;
        }
        return -1;
    }

    /**
     * Splits the prefix exactly like runCommand but skips the VTS check, so every command goes to
     * dialWithLine.
     */
    static void sendCommand(TeleSession session, String command) {
        String linePrefix = null;
        if (command.length() >= 5 && command.charAt(4) == ':') {
            linePrefix = command.substring(0, 4);
            command = command.substring(5);
        }
        session.dialWithLine(command, linePrefix);
    }
}
