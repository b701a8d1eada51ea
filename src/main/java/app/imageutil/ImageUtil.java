package app.imageutil;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Rational;
import android.util.Size;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.Logger;

import java.nio.ByteBuffer;

public final class ImageUtil {

	/**
	 * Returns the largest centred rect of viewRatio inside the input, or null for an invalid
	 * ratio. Example: 4000x3000 with 16/9 keeps width 4000 and height 2250, giving (0, 375, 4000,
	 * 2625).
	 */
	public static Rect getCropRect(Size inputSize, Rational viewRatio) {
		if (!isValidRatio(viewRatio)) {
			Logger.w("ImageUtil", "Invalid view ratio.");
			return null;
		}

		int inputWidth = inputSize.getWidth();
		int inputHeight = inputSize.getHeight();
		float inputRatio = inputWidth / (float) inputHeight;
		int numerator = viewRatio.getNumerator();
		int denominator = viewRatio.getDenominator();

		int cropWidth, cropHeight;

		if (viewRatio.floatValue() > inputRatio) {
			cropWidth = inputWidth;
			cropHeight = Math.round(inputWidth / (float) numerator * denominator);
		} else {
			cropHeight = inputHeight;
			cropWidth = Math.round(inputHeight / (float) denominator * numerator);
		}

		int outputWidth = cropWidth;
		int outputHeight = cropHeight;
		return new Rect(
				(inputWidth - outputWidth) / 2,
				(inputHeight - outputHeight) / 2,
				(inputWidth - outputWidth) / 2 + outputWidth,
				(inputHeight - outputHeight) / 2 + outputHeight
		);
	}

	/**
	 * Builds the source-to-target transform: rotate by the rotation difference, then shift so the
	 * rotated corners start at 0,0. Its inverse maps cropRect from target coordinates back into
	 * source coordinates.
	 */
	public static Rect mapCropRect(Rect cropRect, int sourceRotation, Size sourceSize, int targetRotation) {

		Matrix matrix = new Matrix();
		matrix.setRotate(targetRotation - sourceRotation);
		float[] points = getCornerPoints(sourceSize);
		matrix.mapPoints(points);

		float left = minOfFour(points[0], points[2], points[4], points[6]);
		float top = minOfFour(points[1], points[3], points[5], points[7]);
		matrix.postTranslate(-left, -top);

		matrix.invert(matrix);
		RectF cropRectF = new RectF();
		matrix.mapRect(cropRectF, new RectF(cropRect));
		// Rotation can swap edges, so sort() restores left <= right and top <= bottom.
		cropRectF.sort();
		Rect returnedRect = new Rect();
		cropRectF.round(returnedRect);
		return returnedRect;
	}

	public static Rational getRotatedRatio(int targetRotation, Rational baseRatio) {
		// If target rotation is 90 or 270, we should swap the width/height to get the rotated ratio.
		if (targetRotation == 90 || targetRotation == 270) {
			return invertRatio(baseRatio);
		} else {
			return new Rational(baseRatio.getNumerator(), baseRatio.getDenominator());
		}
	}

	private static Rational invertRatio(Rational rational) {
		if (rational == null) {
			return rational;
		}

		return new Rational(rational.getDenominator(), rational.getNumerator());
	}

	public static boolean isValidRatio(Rational ratio) {
		return ratio != null && ratio.floatValue() > 0 && !ratio.isNaN();
	}

	public static boolean isCropNeeded(Size size, Rational ratio) {
		return ratio != null && ratio.floatValue() > 0 && isAspectMismatch(size, ratio)
				&& !ratio.isNaN();
	}

	private static boolean isAspectMismatch(Size size, Rational ratio) {
		// Checks if the input crop ratio matches the image ratio.
		final int widthBasedOnRatio;
		final int heightBasedOnRatio;
		final int width = size.getWidth();
		final int height = size.getHeight();
		final int numerator = ratio.getNumerator();
		final int denominator = ratio.getDenominator();
		widthBasedOnRatio = Math.round(width / (float) numerator * denominator);
		heightBasedOnRatio = Math.round(height / (float) denominator * numerator);

		// If any of the dimensions based on the ratio is different from our original dimension, then our
		// ratios do not match.
		return height != widthBasedOnRatio || width != heightBasedOnRatio;
	}

	public static float minOfFour(float a, float b, float c, float d) {
		return Math.min(Math.min(a, b), Math.min(c, d));
	}

	public static float[] getCornerPoints(Size size) {
		return new float[]{
				0, 0,  // top left, top right, bottom right, bottom left
				size.getWidth(), 0,
				size.getWidth(), size.getHeight(),
				0, size.getHeight(),
		};
	}

	public static byte[] yuv420ToNv21(ImageProxy imageProxy) {
		ImageProxy.PlaneProxy yPlane = imageProxy.getPlanes()[0];
		ImageProxy.PlaneProxy ujPlane = imageProxy.getPlanes()[1];
		ImageProxy.PlaneProxy vPlane = imageProxy.getPlanes()[2];

		ByteBuffer yBuffer = yPlane.getBuffer();
		ByteBuffer uBuffer = ujPlane.getBuffer();
		ByteBuffer vBuffer = vPlane.getBuffer();

		// The position needs to be reset before doing the copy.
		yBuffer.rewind();
		uBuffer.rewind();
		vBuffer.rewind();

		int ySize = yBuffer.remaining();

		int position = 0;
		// The output holds every Y byte plus width * height / 2 bytes of interleaved chroma.
		byte[] nv21 = new byte[ySize + (imageProxy.getWidth() * imageProxy.getHeight() / 2)];

		// Add the full y buffer to the array. If rowStride > 1, some padding may be skipped.
		for (int row = 0; row < imageProxy.getHeight(); row++) {
			yBuffer.get(nv21, position, imageProxy.getWidth());
			position += imageProxy.getWidth();
			// Step back over the copied bytes and forward one full row stride to skip padding. The
			// result is clamped to ySize because the last row may end before a full stride, and
			// position() rejects values past the limit.
			yBuffer.position(
					Math.min(ySize, yBuffer.position() - imageProxy.getWidth() + yPlane.getRowStride()));
		}

		int chromaHeight = imageProxy.getHeight() / 2;
		int chromaWidth = imageProxy.getWidth() / 2;
		int vRowStride = vPlane.getRowStride();
		int ujRowStride = ujPlane.getRowStride();
		int vPixelStride = vPlane.getPixelStride();
		int ujPixelStride = ujPlane.getPixelStride();

		int position1;
		position1 = position;
		// Add the u and v bytes to the array.
		byte[] vRowPlane = new byte[vRowStride];
		byte[] ujRowPlane = new byte[ujRowStride];
		for (int row = 0; row < chromaHeight; row++) {
			// The final row can be shorter than the stride, so reads are clamped to what remains.
			vBuffer.get(vRowPlane, 0, Math.min(vRowStride, vBuffer.remaining()));
			uBuffer.get(ujRowPlane, 0, Math.min(ujRowStride, uBuffer.remaining()));

			int vPos = 0;
			int uPos = 0;
			for (int col = 0; col < chromaWidth; col++) {
				// Fill in the v plane first for NV21 which has pixel order VUVU...
				nv21[position1++] = vRowPlane[vPos];
				nv21[position1++] = ujRowPlane[uPos];
				// Advancing by the pixel stride skips any bytes between samples within a row.
				vPos += vPixelStride;
				uPos += ujPixelStride;
			}
		}
		return nv21;
	}
}
