package com.nordevan.dcworks.helpers;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

/**
 * Reads maps of untyped values, such as a record's HashMap<String, Object>, with whole numbers as
 * Integer (Long when too big for an int) instead of Gson's Double, so 5 stays 5 and not 5.0, as
 * Jackson reads them elsewhere in the app. Values nested in those maps are read the same way.
 * Gson lets no factory replace its adapter for Object itself, so this one takes the map types.
 */
public class NaturalNumberAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (!Map.class.isAssignableFrom(type.getRawType()) || !(type.getType() instanceof ParameterizedType)
                || ((ParameterizedType) type.getType()).getActualTypeArguments()[1] != Object.class) {
            return null;
        }

        Gson naturalGson = gson.newBuilder().setObjectToNumberStrategy(in -> {
            String number = in.nextString();
            try {
                long whole = Long.parseLong(number);
                return whole == (int) whole ? (Number) (int) whole : (Number) whole;
            } catch (NumberFormatException ex) {
                return Double.parseDouble(number);
            }
        }).create();
        // The copied builder holds this factory too; skip past it to the map adapter.
        return naturalGson.getDelegateAdapter(this, type);
    }
}
