/*
 * Holds one tax year's crypto inputs in a seven-slot string array behind two access styles. One
 * style takes an index, the other has a numbered getter and setter per slot.
 */
package app.tax;

/**
 * Crypto values of one tax year: an on/off flag and seven amounts as typed ('.' decimals).
 * A value never set reads "0".
 */
public class CryptoSummary {
    private boolean enabled;
    /**
     * Slot 0 holds field 1, and so on up to slot 6 for field 7.
     */
    private final String[] fields = {"0", "0", "0", "0", "0", "0", "0"};

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Value by index 1..7. */
    public String getField(int i) { return fields[i - 1]; }
    /**
     * Indexes are 1-based, so 0 or 8 throws ArrayIndexOutOfBoundsException. The value is stored as
     * given.
     */
    public void setField(int i, String value) { fields[i - 1] = value; }

    /**
     * getFieldN reads the same slot as getField(N), so the two styles always agree.
     */
    public String getField1() { return fields[0]; }
    public String getField2() { return fields[1]; }
    public String getField3() { return fields[2]; }
    public String getField4() { return fields[3]; }
    public String getField5() { return fields[4]; }
    public String getField6() { return fields[5]; }
    public String getField7() { return fields[6]; }
    public void setField1(String v) { fields[0] = v; }
    public void setField2(String v) { fields[1] = v; }
    public void setField3(String v) { fields[2] = v; }
    public void setField4(String v) { fields[3] = v; }
    public void setField5(String v) { fields[4] = v; }
    public void setField6(String v) { fields[5] = v; }
    public void setField7(String v) { fields[6] = v; }
}
