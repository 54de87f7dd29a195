/*
 * Applies a 3×3 convolution kernel to a bitmap and returns a new bitmap of the same size and
 * config. A ConvolutionMatrix holds the kernel plus a divisor (Factor) and a bias (Offset).
 * Callers fill the matrix with applyConfig or setAll, then pass it to computeConvolution3x3. Only
 * RGB is filtered; each output pixel copies the alpha of the source pixel at the window centre.
 */
package sk.dordaro.android.eBookReader.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionMatrix {
	public static final int SIZE = 3;

	public double[][] Matrix;
	public double Factor = 1;
	public double Offset = 1;

	/**
	 * The loops in this class index SIZE×SIZE cells, so size must be at least 3.
	 */
	public ConvolutionMatrix(int size) {
		Matrix = new double[size][size];
	}

	public void applyConfig(double[][] config) {
		for(int x = 0; x < SIZE; ++x) {
			for(int y = 0; y < SIZE; ++y) {
				Matrix[x][y] = config[x][y];
			}
		}
	}

	public void setAll(double value) {
		for (int x = 0; x < SIZE; ++x) {
			for (int y = 0; y < SIZE; ++y) {
				Matrix[x][y] = value;
			}
		}
	}

	public static Bitmap computeConvolution3x3(Bitmap source, ConvolutionMatrix matrix) {
		int width = source.getWidth();
		int height = source.getHeight();
    	Bitmap result = Bitmap.createBitmap(width, height, source.getConfig());

    	int A, R, G, B;
	    int sumR, sumG, sumB;
	    int [][] pixels = new int[SIZE][SIZE];

	    // The window's top-left corner runs over (width-2)×(height-2) positions, and each result
	    // goes to the window centre (x+1, y+1), so the outermost row and column of the result
	    // bitmap are never written.
	    for(int y = 0; y < height - 2; ++y){
	        for(int x = 0; x < width - 2; ++x){

	            // get pixel matrix
	            for(int i = 0; i < SIZE; ++i){
	                // pixels[i][j] holds the source pixel at (x+i, y+j), which lines it up with
	                // Matrix[i][j].
	                for(int j = 0; j < SIZE; ++j){
	                    pixels[i][j] = source.getPixel(x + i, y + j);
	                }
	            }

	            // get alpha of center pixel
	            A = Color.alpha(pixels[1][1]);

	            // init color sum
	            sumR = sumG = sumB = 0;

	            // get sum of RGB on matrix
	            for(int i = 0; i < SIZE; ++i){
	                for(int j = 0; j < SIZE; ++j){
	                    // Compound += converts each running sum back to int, so fractional parts
	                    // are dropped at every step.
	                    sumR += (Color.red(pixels[i][j]) * matrix.Matrix[i][j]);
	                    sumG += (Color.green(pixels[i][j]) * matrix.Matrix[i][j]);
	                    sumB += (Color.blue(pixels[i][j]) * matrix.Matrix[i][j]);
	                }
	            }

	            // get final Red
	            R = (int)(sumR / matrix.Factor + matrix.Offset);
	            // Each channel is divided by Factor, shifted by Offset and clamped to 0–255; for
	            // example, an all-ones kernel with Factor 9 and Offset 0 averages the nine
	            // neighbours.
	            if(R < 0) R = 0;
	            else if(R > 255) R = 255;

	            // get final Green
	            G = (int)(sumG / matrix.Factor + matrix.Offset);
	            if(G < 0) G = 0;
	            else if(G > 255) G = 255;

	            // get final Blue
	            B = (int)(sumB / matrix.Factor + matrix.Offset);
	            if(B < 0) B = 0;
	            else if(B > 255) B = 255;

	            // apply new pixel
	            result.setPixel(x + 1, y + 1, Color.argb(A, R, G, B));
	        }
	    }

        return result;
	}

}
