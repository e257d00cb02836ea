package local.voicebridge;

/** Rules for the values that the relay sends in its commands. */
public final class Protocol {
    private Protocol() {
    }

    // A dialable number: an optional plus, then 3 to 20 digits.
    public static boolean validNumber(String number) {
        return number != null && number.matches("\\+?[0-9]{3,20}");
    }

    // A keypad tone: a digit, star or hash.
    public static boolean validDtmf(char key) {
        return "0123456789*#".indexOf(key) >= 0;
    }
}
