package com.torlatec.framework.volley;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stand-in for the maker's framework piece volley.ParentType: a generic type built at run time,
 * e.g. new ParentType(ResponseObject.class, LoginResonse.class).getType() is
 * ResponseObject&lt;LoginResonse&gt;, for Gson.fromJson.
 */
public class ParentType implements ParameterizedType {

    private final Class<?> raw;
    private final Type[] args;

    public ParentType(Class<?> raw, Type... args) {
        this.raw = raw;
        this.args = args.clone();
    }

    public Type getType() {
        return this;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return args.clone();
    }

    @Override
    public Type getRawType() {
        return raw;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
