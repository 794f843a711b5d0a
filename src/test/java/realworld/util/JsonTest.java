package realworld.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void parsesNestedDocumentWithEscapes() {
        Object doc = Json.parse("{\"b\": [1, -2.5e1, true, null, {\"x\": \"a\\\"b\\\\c\\u00e9\\n\"}], \"a\": \"48.85\"}");
        Map<String, Object> m = Json.obj(doc);
        assertEquals(List.of("b", "a"), List.copyOf(m.keySet()));
        List<Object> b = Json.arr(m.get("b"));
        assertEquals(1.0, b.get(0));
        assertEquals(-25.0, Json.num(b.get(1), 0));
        assertEquals(Boolean.TRUE, b.get(2));
        assertNull(b.get(3));
        assertEquals("a\"b\\cé\n", Json.str(Json.obj(b.get(4)).get("x"), null));
        // Nombre écrit en chaîne (Nominatim), valeurs absentes ou d'un autre type.
        assertEquals(48.85, Json.num(m.get("a"), 0));
        assertEquals(7.0, Json.num(m.get("absent"), 7));
        assertEquals("défaut", Json.str(b.get(0), "défaut"));
        assertEquals(Map.of(), Json.obj(m.get("absent")));
        assertEquals(List.of(), Json.arr(m.get("a")));
    }

    @Test
    void writeRoundTripsThroughParse() {
        String s = "clé \"x\" \\ \n\t\u0001é";
        assertEquals("\"clé \\\"x\\\" \\\\ \\n\\t\\u0001é\"", Json.write(s));
        assertEquals(s, Json.parse(Json.write(s)));
    }

    @Test
    void malformedInputIsRejected() {
        for (String bad : new String[]{"{\"a\": 1", "[1, 2,]", "{\"a\" 1}", "\"abc", "tru", "{} x", ""})
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
    }
}
