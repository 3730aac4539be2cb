package com.personal.chattranslator.engine;

public final /* synthetic */ class LocalMlKitEngine$$ExternalSyntheticBackportWithForwarding0 {
}
