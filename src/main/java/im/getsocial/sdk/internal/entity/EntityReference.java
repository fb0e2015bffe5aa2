/*
 * Holds a reference to an entity decoded from a Thrift protocol stream: an id, a string-to-string
 * title map, an avatar URL, a follower count, a follower flag, and a map from integer keys to
 * flags. parse reads fields by id and checks each field's Thrift wire type before reading it. A
 * field with an unknown id or the wrong type is skipped and its member stays null. equals,
 * hashCode and toString all cover the same six members.
 */
package im.getsocial.sdk.internal.entity;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

import java.util.HashMap;
import java.util.Map;

public final class EntityReference {

    /**
     * Boxed and reference types let null mean the field was absent from the stream; equals and
     * hashCode treat two nulls as equal.
     */
    public EntityId id;
    public Map<String, String> title;
    public String avatarUrl;
    public Integer followersCount;
    public Map<Integer, Boolean> allowedActions;
    public Boolean isFollower;

    /**
     * Reads from the protocol's current position up to a stop field, so the caller must position
     * jp at this struct's fields. A TException from the protocol propagates. If no field matches,
     * it still returns an instance, with every member null.
     */
    public static EntityReference parse(TProtocol jp) throws TException {

        EntityReference instance = new EntityReference();
        // read fields until the stop field (type 0); unexpected fields are skipped
        while (true) {
            TField fld = jp.readFieldBegin();
            if (fld.type == 0x0) {
                break;
            }
            switch (fld.id) {
            case 1:
                // Thrift type 12 is a struct, decoded by EntityId's own parser.
                if (fld.type == 0x0c) {
                    instance.id = EntityId.parse(jp);
                } else {
                    TProtocolUtil.skip(jp, fld.type);
                }
                break;
            case 2:
                // Thrift type 13 is a map; the HashMap is presized to the entry count the stream
                // announces.
                if (fld.type == 0x0d) {
                    TMap map = jp.readMapBegin();
                    instance.title = new HashMap<String, String>(map.size);
                    for (int i = 0; i < map.size; ++i) {
                        // Java evaluates put's arguments left to right, so the first readString is
                        // the key and the second is the value.
                        instance.title.put(jp.readString(), jp.readString());
                    }

                } else {
                    TProtocolUtil.skip(jp, fld.type);
                }
                break;
            case 3:
                // Thrift type 11 is a string; 8 below is i32 and 2 is bool.
                if (fld.type == 0x0b) {
                    instance.avatarUrl = jp.readString();
                } else {
                    TProtocolUtil.skip(jp, fld.type);
                }
                break;
            case 4:
                if (fld.type == 0x08) {
                    instance.followersCount = jp.readI32();
                } else {
                    TProtocolUtil.skip(jp, fld.type);
                }
                break;
            case 5:
                if (fld.type == 0x02) {
                    instance.isFollower = jp.readBool();
                } else {
                    TProtocolUtil.skip(jp, fld.type);
                }
                break;
            case 6:
                if (fld.type == 0x0d) {
                    TMap map = jp.readMapBegin();
                    // If the stream repeats a key, only its last value is kept.
                    instance.allowedActions = new HashMap<Integer, Boolean>(map.size);
                    for (int i = 0; i < map.size; ++i) {
                        instance.allowedActions.put(jp.readI32(), jp.readBool());
                    }

                } else {
                    TProtocolUtil.skip(jp, fld.type);
                }
                break;
            default:
                // Skipping unknown ids lets streams carrying extra fields still parse.
                TProtocolUtil.skip(jp, fld.type);
            }
        }
        return instance;
    }

    @Override
    public final boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        if (another == null) {
            return false;
        }
        if (!(another instanceof EntityReference)) {
            return false;
        }
        EntityReference o = (EntityReference) another;
        // Each check passes when both members are the same reference (both null included) or are
        // equal by equals, so a null member equals only null.
        if (!(id == o.id || (id != null && id.equals(o.id)))) {
            return false;
        }
        if (!(title == o.title || (title != null && title.equals(o.title)))) {
            return false;
        }
        if (!(avatarUrl == o.avatarUrl || (avatarUrl != null && avatarUrl.equals(o.avatarUrl)))) {
            return false;
        }
        if (!(followersCount == o.followersCount || (followersCount != null && followersCount.equals(o.followersCount)))) {
            return false;
        }
        if (!(isFollower == o.isFollower || (isFollower != null && isFollower.equals(o.isFollower)))) {
            return false;
        }
        if (!(allowedActions == o.allowedActions || (allowedActions != null && allowedActions.equals(o.allowedActions)))) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each member's hash, or 0 when null, is XORed in and the result is multiplied by a
        // constant, with int overflow. Because of this, the same value in a different member
        // changes the hash. The same members feed equals, so equal objects hash alike.
        int h = 16777619;
        h = (h ^ (id == null ? 0 : id.hashCode())) * (-2128831035);
        h = (h ^ (title == null ? 0 : title.hashCode())) * (-2128831035);
        h = (h ^ (avatarUrl == null ? 0 : avatarUrl.hashCode())) * (-2128831035);
        h = (h ^ (followersCount == null ? 0 : followersCount.hashCode())) * (-2128831035);
        h = (h ^ (isFollower == null ? 0 : isFollower.hashCode())) * (-2128831035);
        h = (h ^ (allowedActions == null ? 0 : allowedActions.hashCode())) * (-2128831035);
        return h;
    }

    @Override
    public final String toString() {
        // Members print in the same order hashCode uses, with null shown as null.
        StringBuilder b = new StringBuilder("AFEntityReference{");
        b.append("id=").append(id);
        b.append(", title=").append(title);
        b.append(", avatarUrl=").append(avatarUrl);
        b.append(", followersCount=").append(followersCount);
        b.append(", isFollower=").append(isFollower);
        b.append(", allowedActions=").append(allowedActions);
        b.append("}");
        return b.toString();
    }

}
