/*
 * Loads images bundled with the application by prefixing the file name with "images/", resolving
 * that path against the classpath location of this class, and handing the resulting URL to the AWT
 * default toolkit, which returns the Image.
 */
import java.awt.Image;
import java.awt.Toolkit;

/**
 * @file ResourceLoader.java
 * Utility class for loading external resources such as images.
 *
 * This class provides static methods to load image resources
 * from the application's classpath.
 *
 */
public final class ResourceLoader {
	
	/**
	 * Loads an image from the images/ resource directory.
	 * 
	 * @param fileName the name of the image file.
	 * 
	 * @return the loaded image.
	 */
	public static Image load(String fileName) {
		// The relative "images/" path resolves against the package of ResourceLoader rather than
		// the classpath root.
		return Toolkit.getDefaultToolkit().getImage(ResourceLoader.class.getResource("images/" + fileName));
	}
}
