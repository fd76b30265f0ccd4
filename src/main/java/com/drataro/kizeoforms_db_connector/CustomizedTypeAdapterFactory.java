package com.drataro.kizeoforms_db_connector;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Lets a subclass change the JSON tree of one class before Gson builds the object from it.
 * Writing passes through unchanged.
 */
public abstract class CustomizedTypeAdapterFactory<C> implements TypeAdapterFactory {

	private final Class<C> customizedClass;

	public CustomizedTypeAdapterFactory(Class<C> customizedClass) {
		this.customizedClass = customizedClass;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		if (type.getRawType() != customizedClass) {
			return null;
		}
		final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, (TypeToken<C>) type);
		final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
		return (TypeAdapter<T>) new TypeAdapter<C>() {
			@Override
			public void write(JsonWriter out, C value) throws IOException {
				delegate.write(out, value);
			}

			@Override
			public C read(JsonReader in) throws IOException {
				JsonElement tree = elementAdapter.read(in);
				afterRead(tree);
				return delegate.fromJsonTree(tree);
			}
		};
	}

	/**
	 * Called with the JSON tree of each object read, before the object is built from it.
	 */
	protected void afterRead(JsonElement deserialized) {
	}
}
