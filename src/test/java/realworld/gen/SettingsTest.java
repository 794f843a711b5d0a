/*
 * Checks Settings.fromJson on JSON text in two ways: one complete input whose parsed fields are
 * read back, and a set of inputs that must each fail with a UserError whose message starts with a
 * given French prefix. Most inputs start from the shared AREA prefix, which is left open so each
 * caller appends its own members and the closing brace.
 */
package realworld.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import realworld.util.Json;
import realworld.util.UserError;

class SettingsTest {

    /**
     * A box of about 0.002° of latitude by 0.003° of longitude that ends in a comma with no
     * closing brace, so AREA + rest is valid JSON only when rest adds at least one member and the
     * final }.
     */
    private static final String AREA =
            "{\"south\": 48.8570, \"west\": 2.2930, \"north\": 48.8590, \"east\": 2.2960, ";

    private static Settings parse(String rest) throws UserError {
        return Settings.fromJson(Json.obj(Json.parse(AREA + rest)));
    }

    @Test
    void validAreaFromJson() throws UserError {
        Settings s = parse("\"scale\": 2, \"detail\": \"high\", \"ortho\": true, \"signs\": false,"
                + " \"worldName\": \" Tour Eiffel \", \"savesDir\": \"/tmp/saves\"}");
        assertEquals(48.8570, s.south);
        assertEquals(2.0, s.scale);
        assertEquals(Settings.Detail.HIGH, s.detail);
        assertTrue(s.ortho);
        assertFalse(s.signs);
        // interiors is absent from the input, so this assertion checks its default.
        assertTrue(s.interiors);
        // The spaces around the given name are trimmed away.
        assertEquals("Tour Eiffel", s.worldName);
        assertEquals(Path.of("/tmp/saves"), s.savesDir);
    }

    @Test
    void eachValidationError() {
        // Keyed by input text, so each input appears once; HashMap order is unspecified, which
        // does not matter because every case is checked on its own.
        Map<String, String> cases = new HashMap<>();
        cases.put("{\"south\": 48.857, \"west\": 2.293, \"north\": 48.859}", "Aucune zone sélectionnée");
        cases.put("{\"south\": 48.859, \"west\": 2.293, \"north\": 48.857, \"east\": 2.296}", "Zone invalide");
        cases.put("{\"south\": 84.5, \"west\": 2.293, \"north\": 84.6, \"east\": 2.296}", "Les régions polaires");
        cases.put(AREA + "\"scale\": 5}", "L'échelle doit être comprise");
        // With no scale member, a box of 0.1° by 0.2° fails the area limit; the next case, 0.01°
        // by 0.0135°, is expected to fail only because scale 4 is given.
        cases.put("{\"south\": 48.80, \"west\": 2.20, \"north\": 48.90, \"east\": 2.40}", "La zone fait");
        cases.put("{\"south\": 48.850, \"west\": 2.290, \"north\": 48.860, \"east\": 2.3035, \"scale\": 4}",
                "Zone trop grande pour cette échelle");
        cases.put(AREA + "\"mapillary\": true, \"mapillaryToken\": \" \"}", "L'option Mapillary");
        cases.put(AREA + "\"worldName\": \"a/b\"}", "Nom de monde invalide");
        for (var c : cases.entrySet()) {
            UserError e = assertThrows(UserError.class,
                    () -> Settings.fromJson(Json.obj(Json.parse(c.getKey()))), c.getKey());
            // Only the prefix is compared, so the rest of the message can carry figures without
            // breaking the test.
            assertTrue(e.getMessage().startsWith(c.getValue()), e.getMessage());
        }
    }
}
