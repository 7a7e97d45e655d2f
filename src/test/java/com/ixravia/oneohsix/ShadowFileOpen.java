package com.ixravia.oneohsix;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The phone's part: opening a file to read. Robolectric's ShadowLinux picks the mode from the
 * permission bits instead of the flags, so a read-only open (BitmapFactory.decodeFile) of a
 * missing file creates it empty, which the app then takes for a cached image. This opens a file
 * to read as the phone does: a missing one fails. Registered for every test in
 * robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowFileOpen extends ShadowLinux {
	@Implementation
	@Override
	protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
		if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) {
			return super.open(path, flags, mode);
		}
		try {
			return new RandomAccessFile(path, "r").getFD();
		} catch (FileNotFoundException e) {
			throw new ErrnoException("open", OsConstants.ENOENT);
		} catch (java.io.IOException e) {
			throw new ErrnoException("open", OsConstants.EIO);
		}
	}
}
