package com.miraro.chatbot;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Holds the permission name exactly as declared in the app manifest.
         */
        public static final java.lang.String C2D_MESSAGE="com.Im30.Streetball.permission.C2D_MESSAGE";
    }
}
