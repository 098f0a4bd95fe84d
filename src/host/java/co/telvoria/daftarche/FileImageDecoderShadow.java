package co.telvoria.daftarche;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * The host's image decoder, as a device has it: Robolectric's own decodes from a stream or a byte array but not from
 * a file descriptor, which is how a device's ImageView.setImageURI reads a picture (a file or content Uri). This one
 * reads the descriptor as a stream and leaves the rest to Robolectric's.
 */
@Implements(value = ImageDecoder.class, minSdk = 31, isInAndroidSdk = false)
public class FileImageDecoderShadow extends ShadowImageDecoder {
	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
		return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[16 * 1024], src);
	}
}
