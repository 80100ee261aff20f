package com.rensavia.mirato;

/** The ways a voice request can be served. */
public enum VoicePath { IN_APP, SYSTEM_DIALOG, UNAVAILABLE }
