// Stand-in backend: an animated picture for the image viewers, a GIF of coloured frames made here with javax.imageio.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class GalleryApi {
	private GalleryApi() {
	}

	/** The colours of picture/anim.gif's frames, in order. */
	private static final int[] FRAMES = { 0xE74C3C, 0x27AE60, 0x2980B9 };

	static void register(StandIn s) {
		s.on("picture/anim.gif", req -> new StandIn.Raw("image/gif", gif(FRAMES, 60, 40)));
	}

	/** A GIF with one frame of each colour (the GIF writer's sequence API). */
	static byte[] gif(int[] colors, int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			for (int rgb : colors) {
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(rgb));
				g.fillRect(0, 0, w, h);
				g.dispose();
				writer.writeToSequence(new IIOImage(img, null, null), null);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}
}
