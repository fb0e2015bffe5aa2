/*
 * Holds four option values for sending between processes in the SafeParcel format. The constructor
 * passes both integer codes through PriorityCodes and ModeCodes before storing them, and
 * writeToParcel writes the stored fields under ids 1 to 4. The getters map the stored codes
 * through the same helpers on the way out.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConfigOptions extends AbstractSafeParcelable {
    /**
     * Android uses this creator to rebuild instances from a parcel, so its reader has to use the
     * same field ids as writeToParcel.
     */
    public static final Parcelable.Creator<ConfigOptions> CREATOR = new ConfigOptionsCreator();
    private final boolean enabled;
    private final String label;
    private final int priorityCode;
    private final int modeCode;

    ConfigOptions(boolean enabled, String label, int priorityCode, int modeCode) {
        this.enabled = enabled;
        this.label = label;
        // Stores the fromCode result minus one, so the field holds a shifted value rather than the
        // caller's raw code.
        this.priorityCode = PriorityCodes.fromCode(priorityCode) - 1;
        this.modeCode = ModeCodes.fromCode(modeCode) - 1;
    }

    @Override
    public final void writeToParcel(Parcel p, int flag) {
        int header = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeBoolean(p, 1, this.enabled);
        SafeParcelWriter.writeString(p, 2, this.label, false);
        SafeParcelWriter.writeInt(p, 3, this.priorityCode);
        SafeParcelWriter.writeInt(p, 4, this.modeCode);
        SafeParcelWriter.finishObjectHeader(p, header);
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final int getMode() {
        return ModeCodes.fromCode(this.modeCode);
    }

    public final int getPriority() {
        return PriorityCodes.fromCode(this.priorityCode);
    }
}
