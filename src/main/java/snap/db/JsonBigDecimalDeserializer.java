/*
 * A Gson deserializer that builds a BigDecimal from the JSON value's text, keeping every digit.
 */
package snap.db;

import java.lang.reflect.Type;
import java.math.BigDecimal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

/**
 * Reads a BigDecimal from JSON, written as a string.
 */
public class JsonBigDecimalDeserializer implements JsonDeserializer<BigDecimal> {

    @Override
    public BigDecimal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // For example, "1.50" gives scale 2; non-numeric text throws NumberFormatException.
        return new BigDecimal(json.getAsString());
    }
}
