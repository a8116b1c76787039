/*
 * An empty final class in the app package that declares no fields or methods.
 */
package com.example.livingwater;

public final /* synthetic */ class WhatsNewActivity$$ExternalSyntheticApiModelOutline0 {
}
