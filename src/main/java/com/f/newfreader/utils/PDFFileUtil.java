package com.f.newfreader.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

public class PDFFileUtil {

	/**
	 * Renders the first page of a PDF at width by height and saves it as a PNG at coverPath.
	 * Returns false when that fails, also where the platform cannot render PDFs.
	 */
	public static boolean saveCover(String pdfPath, String coverPath, int width, int height) {
		try {
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer renderer = new PdfRenderer(fd);
			try {
				PdfRenderer.Page page = renderer.openPage(0);
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				page.close();
				FileOutputStream fos = new FileOutputStream(coverPath);
				boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				return ok;
			} finally {
				renderer.close();
			}
		} catch (Exception | LinkageError e) {
			e.printStackTrace();
			return false;
		}
	}
}
