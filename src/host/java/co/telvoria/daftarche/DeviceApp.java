package co.telvoria.daftarche;

import android.content.pm.Signature;

import org.robolectric.Shadows;

import java.io.InputStream;

/**
 * The app as a device runs it. Robolectric installs the package without a signing certificate, and App derives the
 * key that encrypts the stored phone from that certificate, so the package gets one before App starts. And the JVM
 * is not named Dalvik, so Retrofit would answer on its own threads instead of Android's main thread: App builds its
 * client while the VM carries the name it has on a device.
 */
public class DeviceApp extends App {
	@Override
	public void onCreate() {
		try (InputStream in = DeviceApp.class.getResourceAsStream("/signing-cert.der")) {
			Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
					new Signature[]{new Signature(in.readAllBytes())};
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		String vm = System.getProperty("java.vm.name");
		System.setProperty("java.vm.name", "Dalvik");
		try {
			super.onCreate();
		} finally {
			System.setProperty("java.vm.name", vm);
		}
	}
}
