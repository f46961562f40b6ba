package game;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Sprite do jogo, carregado a partir de imagens.
 * O último caractere do caminho indica o modo:
 * - '*' ou '?': guarda apenas o nome base e o número de quadros, sem carregar imagens
 * - '+': quadros numerados a partir do nome base (base0.png, base1.png, ...)
 */
public final class TileSheet implements GameData {

  public String path;
  public short[] sizes;
  public byte[] modes;
  public boolean separateFiles = false;
  public boolean optional = false;
  public boolean vertical;
  public int frameCount;
  public Image[] images;
  public short[][] pixels;

  public TileSheet(InputStream inputStream, String filePath, int config, int option, byte[] modes, 
                boolean[] boolArray, byte scaleType, short[] dimensions, boolean vertical) {
    init(inputStream, filePath, config, option, modes, boolArray, scaleType, dimensions, vertical);
  }

  public TileSheet(InputStream inputStream, String filePath, int config, int option, byte[] modes, 
                boolean[] boolArray, byte scaleType, short[] dimensions) {
    init(inputStream, filePath, config, option, modes, boolArray, scaleType, dimensions, false);
  }

  public TileSheet() {
  }

  /**
   * Palette frames: count frames from frame first on, each width x height bytes (the size pairs repeat
   * as in buildSpriteRects). A byte b of frame i is the 4444 colour GameView.paletteColors[p * 16 + b],
   * where p is palettes[i], or palettes[0] for all frames when it holds one entry. With transparent[0],
   * byte 0 is see-through. Each frame is kept as 4444 pixels and as an image.
   */
  public TileSheet(boolean palette, InputStream inputStream, String filePath, short count, short first,
                   byte[] palettes, boolean[] transparent, byte format, short[] dimensions) {
    this.path = filePath;
    this.sizes = dimensions;
    this.frameCount = count;
    this.images = new Image[count];
    this.pixels = new short[count][];
    try {
      InputStream in = new Object().getClass().getResourceAsStream(filePath);
      for (int i = 0; i < first; i++) {
        int size = dimensions[i * 2 % dimensions.length] * dimensions[(i * 2 + 1) % dimensions.length];
        for (int skipped = 0; skipped < size; skipped += in.skip(size - skipped)) {}
      }
      for (int i = 0; i < count; i++) {
        int width = dimensions[(first + i) * 2 % dimensions.length];
        int height = dimensions[((first + i) * 2 + 1) % dimensions.length];
        int base = (palettes[palettes.length == 1 ? 0 : first + i] & 0xff) * 16;
        short[] frame = new short[width * height];
        int[] argb = new int[width * height];
        for (int k = 0; k < frame.length; k++) {
          int b = in.read();
          frame[k] = transparent[0] && b == 0 ? 0 : GameView.paletteColors[base + b];
          int c = frame[k];
          argb[k] = ((c >> 12) & 15) * 17 << 24 | ((c >> 8) & 15) * 17 << 16 | ((c >> 4) & 15) * 17 << 8
              | (c & 15) * 17;
        }
        this.pixels[i] = frame;
        this.images[i] = Image.createRGBImage(argb, width, height, true);
      }
      in.close();
    } catch (Exception e) {
      // A short file leaves the later frames null.
    }
  }
  
  private void init(InputStream inputStream, String filePath, int config, int option, byte[] modes, 
                    boolean[] boolArray, byte scaleType, short[] dimensions, boolean vertical) {
    boolean givenSizes = false;

    // Defaults to one frame; bits 8-11 of config can override it, and those bits are cleared from
    // config afterwards.
    this.frameCount = 1;

    if ((config & 0xf00) != 0) {
      this.frameCount = (config & 0xf00) >> 8;
      config &= 0xff;
    }

    // Bit 0x80 asks for the supplied dimensions to be used as they are, not recomputed; it is
    // removed so config holds only the remaining value.
    if ((config & 0x80) == 0x80) {
      config &= 0x7f;
      givenSizes = true;
    }

    this.vertical = vertical;
    this.modes = modes;

    int pathLength = filePath.length();
    String lastChar = filePath.substring(pathLength - 1, pathLength);
    
    // '*' and '?' paths take the frame count from the remaining config bits and load no images at
    // all.
    if (lastChar.compareTo("*") == 0) {
      this.separateFiles = true;
      this.path = filePath.substring(0, pathLength - 1);
      this.frameCount = config;
    } else if (lastChar.compareTo("?") == 0) {
      this.optional = true;
      this.path = filePath.substring(0, pathLength - 1);
      this.frameCount = config;
    } else if (lastChar.compareTo("+") == 0) {
      this.path = filePath.substring(0, pathLength - 1);
    }

    if (!this.separateFiles && !this.optional) {
      this.images = new Image[this.frameCount];
      
      // A single frame loads filePath unchanged, even if it ends in '+'.
      if (this.frameCount == 1) {
        try {
          this.images[0] = Image.createImage(filePath);
        } catch (Exception e) {
          // Carregamento falhou, frame permanece null
        }
      } else {
        try {
          // Frames load as base0.png, base1.png and so on; the first failure stops the loop and
          // leaves the later frames null.
          for (int i = 0; i < this.frameCount; ++i) {
            this.images[i] = Image.createImage(this.path + i + ".png");
          }
        } catch (Exception e) {
          // Carregamento de frames falhou, frames permanecem null
        }
      }

      if (givenSizes) {
        this.sizes = dimensions;
      } else if (dimensions == null) {
        // With no dimensions, config is used as the frame count for the vertical grid split; 0 is
        // treated as 1.
        this.sizes = MainClass.buildSpriteRects(dimensions, config, this.images[0]);
      } else {
        // Each dimension pair is one frame's width and height, so the rect count is half the array
        // length; the null branch here is never reached.
        int rectsCount = dimensions == null ? config : dimensions.length >> 1;
        this.sizes = MainClass.buildSpriteRects(dimensions, rectsCount, this.images[0]);
      }
    }
  }
}
