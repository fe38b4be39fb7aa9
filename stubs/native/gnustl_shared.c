/*
 * Stand-in for libgnustl_shared.so, the C++ runtime that the app's native ICE/P2P media library
 * (libnetwork_jni.so) was linked against. That library and its rendezvous servers cannot be had,
 * so network_jni.c replaces it with plain C, which needs no C++ runtime. This file is
 * deliberately empty: it exists only so that System.loadLibrary("gnustl_shared") finds a library.
 */
