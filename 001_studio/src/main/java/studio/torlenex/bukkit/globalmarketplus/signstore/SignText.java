/*
 * Stores the four text lines of a sign. Each setter returns this, so builder() can start a chain
 * such as builder().setLine1(a).setLine2(b). Any line never set stays null.
 */
package studio.torlenex.bukkit.globalmarketplus.signstore;

// The four lines a sign script writes on its signs
public class SignText {

    private String line1;
    private String line2;
    private String line3;
    private String line4;

    public static SignText builder() {
        return new SignText();
    }

    public SignText setLine1(String line1) {
        this.line1 = line1;
        return this;
    }

    public SignText setLine2(String line2) {
        this.line2 = line2;
        return this;
    }

    public SignText setLine3(String line3) {
        this.line3 = line3;
        return this;
    }

    public SignText setLine4(String line4) {
        this.line4 = line4;
        return this;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine3() {
        return line3;
    }

    public String getLine4() {
        return line4;
    }
}
