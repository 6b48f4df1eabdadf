package com.evrebex.liblink.push;

import com.umeng.message.UmengMessageHandler;

import java.lang.reflect.Field;

// Reads the int field "f" from this class or the nearest superclass declaring it; -1 if none does.
public class ReflectiveFieldReader extends UmengMessageHandler {

    public int readIntField() {
        for (Class cls = getClass();
             cls != Object.class; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField("f");
                field.setAccessible(true);
                return field.getInt(this);
            } catch (Exception e) {
                // not declared here, try the superclass
            }
        }
        return -1;
    }
}
