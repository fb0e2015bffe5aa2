/*
 * Writes a Thrift binary-protocol struct by hand into a memory buffer, then parses it with
 * EntityReference.parse. It checks that fields with known ids and matching wire types fill the
 * entity, while a field with an unknown id and a field with the wrong type are skipped without
 * losing the place in the stream.
 */
package im.getsocial.sdk.internal.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;

public class EntityReferenceTest {

    @Test
    public void parsesAnEntityFromThriftAndSkipsUnknownOrMistypedFields() throws Exception {
        TMemoryBuffer buffer = new TMemoryBuffer(256);
        TProtocol out = new TBinaryProtocol(buffer);
        // Field 1 is a nested struct holding type (id 1, I32) and id (id 2, string), ended by its
        // own field stop.
        out.writeFieldBegin(new TField("id", TType.STRUCT, (short) 1));
        out.writeFieldBegin(new TField("type", TType.I32, (short) 1));
        out.writeI32(2);
        out.writeFieldBegin(new TField("id", TType.STRING, (short) 2));
        out.writeString("g1");
        out.writeFieldStop();
        // Field 2 is a string-to-string map, here with the single pair "de" → "Steuern".
        out.writeFieldBegin(new TField("title", TType.MAP, (short) 2));
        out.writeMapBegin(new TMap(TType.STRING, TType.STRING, 1));
        out.writeString("de");
        out.writeString("Steuern");
        // avatarUrl is sent with type I32 where a different type is expected. Its value has to be
        // skipped so the following fields still parse, and the field stays null.
        out.writeFieldBegin(new TField("avatarUrl", TType.I32, (short) 3));
        out.writeI32(7);
        out.writeFieldBegin(new TField("followersCount", TType.I32, (short) 4));
        out.writeI32(12);
        // Id 9 is not a known field, so it is skipped.
        out.writeFieldBegin(new TField("unknown", TType.STRING, (short) 9));
        out.writeString("ignored");
        out.writeFieldBegin(new TField("isFollower", TType.BOOL, (short) 5));
        out.writeBool(true);
        out.writeFieldBegin(new TField("allowedActions", TType.MAP, (short) 6));
        out.writeMapBegin(new TMap(TType.I32, TType.BOOL, 1));
        out.writeI32(0);
        out.writeBool(false);
        // This stop ends the outer struct.
        out.writeFieldStop();

        // The binary protocol writes only each field's type and id, never its name. A new protocol
        // over the same buffer reads the bytes back from the start.
        EntityReference entity = EntityReference.parse(new TBinaryProtocol(buffer));

        EntityId id = new EntityId();
        id.type = 2;
        id.id = "g1";
        assertEquals(id, entity.id);
        assertEquals(Collections.singletonMap("de", "Steuern"), entity.title);
        assertNull(entity.avatarUrl);
        assertEquals(Integer.valueOf(12), entity.followersCount);
        assertEquals(Boolean.TRUE, entity.isFollower);
        assertEquals(Collections.singletonMap(0, false), entity.allowedActions);
    }
}
