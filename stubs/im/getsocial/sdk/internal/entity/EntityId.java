// Stand-in for the GetSocial SDK's entity id struct (SDK not served): an entity type code and an
// id, read from Thrift like EntityReference.
package im.getsocial.sdk.internal.entity;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

import java.util.Objects;

public final class EntityId {

    public Integer type;
    public String id;

    /**
     * Reads fields up to the stop field: 1 i32 type, 2 string id. Others are skipped.
     */
    public static EntityId parse(TProtocol jp) throws TException {
        EntityId instance = new EntityId();
        for (TField fld = jp.readFieldBegin(); fld.type != TType.STOP; fld = jp.readFieldBegin()) {
            if (fld.id == 1 && fld.type == TType.I32) {
                instance.type = jp.readI32();
            } else if (fld.id == 2 && fld.type == TType.STRING) {
                instance.id = jp.readString();
            } else {
                TProtocolUtil.skip(jp, fld.type);
            }
        }
        return instance;
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof EntityId)) {
            return false;
        }
        EntityId o = (EntityId) another;
        return Objects.equals(type, o.type) && Objects.equals(id, o.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return "AFEntityId{type=" + type + ", id=" + id + "}";
    }
}
