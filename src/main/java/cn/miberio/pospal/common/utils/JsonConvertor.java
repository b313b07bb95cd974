package cn.miberio.pospal.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class JsonConvertor {
	/**
	 * A single default Gson instance is shared, and Gson is thread-safe.
	 */
	private static final Gson gson = new GsonBuilder().create();

	public static <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public static String toJson(Object src) {
		return gson.toJson(src);
	}

}
