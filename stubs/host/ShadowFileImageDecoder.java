/*
 * Stand-in for a part of the app's host: Robolectric's legacy ImageDecoder shadow cannot decode a
 * picture from a file descriptor, the way ImageView.setImageURI opens a content URI that a provider
 * (a gallery app) backs with a file. This shadow reads the descriptor as a stream, which the legacy
 * shadow decodes. Registered in src/test/resources/robolectric.properties.
 */
package host;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
