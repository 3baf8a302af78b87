/*
 * Top-level cards response: status fields, an image base URI and the list of cards, parsed from
 * JSON with Gson. parse sets up Gson with an instance creator that numbers each Card as it is
 * built and with date adapters for one fixed timestamp format, then reads the whole stream into a
 * CardData.
 */
package com.pelvatix.fios.lifeonfios.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvatix.activeandroid.Model;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CardData extends Model {
    public int statusCode;
    public String status;
    public String version;
    public String imageBaseUri;
    public List<Card> cards;

    public static CardData parse(InputStreamReader iReader) throws IOException {

        GsonBuilder gBuilder = new GsonBuilder();
        // A new creator is made on every call, so card numbering restarts at 0 for each response.
        gBuilder.registerTypeAdapter(Card.class, new CardInstanceCreator());
        gBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        // Gson accepts both a serializer and a deserializer registered for the same type, so Date
        // gets both directions.
        gBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        Gson gson = gBuilder.create();
        CardData cData;
        try {
            cData = gson.fromJson(iReader, CardData.class);
        } finally {
            iReader.close();
        }

        return cData;
    }

    // Numbers cards in the order they are parsed
    public static class CardInstanceCreator implements InstanceCreator<Card> {
        private int cardIndex = 0;

        @Override
        public Card createInstance(Type type) {

            Card card = new Card();
            // Gson builds cards in array order, so the first card gets 0, the second 1, and so on.
            card.cardIndex = cardIndex++;
            return card;
        }
    }

    public static class DateSerializer implements JsonSerializer<Date> {
        /**
         * Z writes a numeric offset with no colon, such as -0500.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        @Override
        public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(dateFormat.format(date));
        }
    }

    public static class DateDeserializer implements JsonDeserializer<Date> {
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        @Override
        public Date deserialize(JsonElement dateStr, Type typeOfSrc, JsonDeserializationContext context) {
            Date date = null;
            try {
                // An unparseable string is logged and becomes a null Date instead of failing the
                // whole parse.
                date = dateFormat.parse(dateStr.getAsString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }
    }
}
