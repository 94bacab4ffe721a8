/*
 * Reflection codec for the non-static String fields a class declares itself. encode joins the
 * non-null ones into one line. decode builds an instance with the no-argument constructor and sets
 * each named field, so fields missing from the line keep their constructed values.
 */
package com.lenovo.lsf.push.util.codec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes an object's String fields as one line: name='value',name='value'. Values are
 * URL-encoded, so a line holds no "&", quote, comma or line break of its own and decodes back.
 * Null fields are left out.
 */
public final class ObjectCodec {

    private ObjectCodec() {
    }

    public static String encode(Object obj) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(obj);
            if (value != null) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(field.getName()).append("='")
                        .append(URLEncoder.encode((String) value, "UTF-8")).append("'");
            }
        }
        return sb.toString();
    }

    public static <T> T decode(Class<T> clazz, String str) throws Exception {
        T obj = clazz.getDeclaredConstructor().newInstance();
        for (String pair : str.split(",")) {
            int eq = pair.indexOf("='");
            // Example: title='a+b' has eq 5, so the value runs from index 7 up to the closing
            // quote, giving a+b, which decodes to a b. An empty line fails this check; encode
            // gives one when every field is null.
            if (eq <= 0 || !pair.endsWith("'")) {
                throw new IllegalArgumentException("Bad field : " + pair);
            }
            Field field = clazz.getDeclaredField(pair.substring(0, eq));
            field.setAccessible(true);
            field.set(obj, URLDecoder.decode(pair.substring(eq + 2, pair.length() - 1), "UTF-8"));
        }
        return obj;
    }
}
