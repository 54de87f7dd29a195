/*
 * Static helpers for building strings and writing an XML document. createXmlWriter points a
 * serializer at an in-memory StringWriter. writeTextAndEndTag and endTwoTagsAndDocument emit text
 * and close elements. writeToStream then copies the finished text to an output stream. Several
 * helpers append to a caller-owned StringBuilder, so they change it as well as returning its
 * contents.
 */
package unnamed;

import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class TextHelper {
    
    public static int lengthWithOffset(String input, int offset) {
        // A null input becomes the four-character text "null". For example, null with offset 2
        // gives 6, and "abc" with offset 2 gives 5.
        String processed = String.valueOf(input);
        
        return processed.length() + offset;
    }
    
    public static StringWriter createXmlWriter(XmlSerializer serializer) throws IOException {
        StringWriter sw = new StringWriter();
        // This must run before any output is written, so that all of it lands in the returned
        // writer.
        serializer.setOutput(sw);
        return sw;
    }
    
    public static String concatWithCapacity(int capacity, String a, String b, String c) {
        // The capacity is only a starting size, and the builder grows past it if needed.
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(a).append(b).append(c);
        return sb.toString();
    }
    
    public static String appendSimpleName(Class<?> clazz, StringBuilder sb) {
        sb.append(clazz.getSimpleName());
        return sb.toString();
    }
    
    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment contributes its toString text.
        return prefix + fragment + suffix;
    }
    
    public static String concatThree(String prefix, String middle, String suffix) {
        return prefix + middle + suffix;
    }
    
    public static String appendTwo(StringBuilder sb, String prefix, String suffix) {
        sb.append(prefix);
        sb.append(suffix);
        return sb.toString();
    }
    
    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder startBuilderWith(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }
    
    public static InputSource createInputSource(InputStream in, String charsetName) {
        InputSource is = new InputSource(in);
        
        is.setEncoding(charsetName);
        
        return is;
    }
    
    public static void logStackTrace(IOException e, StringBuilder sb, String logTag, IOException nestedE) {
        // This appends the trace of e to the caller's builder, but the logged throwable is
        // nestedE.
        String stackTrace = Log.getStackTraceString(e);
        sb.append(stackTrace);
        
        String message = sb.toString();
        Log.e(logTag, message, nestedE);
    }
    
    public static void writeToStream(StringWriter sw, OutputStream fos) throws IOException {
        // getBytes uses the platform default charset, and the stream is neither flushed nor closed
        // here.
        fos.write(sw.toString().getBytes());
    }
    
    public static void writeTextAndEndTag(Integer value, XmlSerializer serializer, String namespace, String tag) throws IOException {
        serializer.text(value.toString());
        serializer.endTag(namespace, tag);
    }
    
    public static void endTwoTagsAndDocument(XmlSerializer serializer, String namespace1, String tag1, 
                                            String namespace2, String tag2) throws IOException {
        // The tags close in argument order, so tag1 must be the inner element and tag2 its parent.
        serializer.endTag(namespace1, tag1);
        serializer.endTag(namespace2, tag2);
        serializer.endDocument();
    }
    
    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }
    
    public static String concatStrings(String a, String b) {
        return a + b;
    }
}
