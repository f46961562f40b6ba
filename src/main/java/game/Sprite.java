package game;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Sprite do jogo, carregado a partir de imagens.
 * O último caractere do caminho indica o modo:
 * - '*' ou '?': guarda apenas o nome base e o número de quadros, sem carregar imagens
 * - '+': quadros numerados a partir do nome base (base0.png, base1.png, ...)
 */
public final class Sprite implements Constants {

  public String baseName;
  public short[] rects;
  public byte[] flags;
  public boolean looping = false;
  public boolean optional = false;
  public boolean trimmed;
  public int frameCount;
  public Image[] frames;

  public Sprite(InputStream inputStream, String filePath, int config, int option, byte[] programArray, 
                boolean[] boolArray, byte scaleType, short[] dimensions, boolean trimmed) {
    init(inputStream, filePath, config, option, programArray, boolArray, scaleType, dimensions, trimmed);
  }

  public Sprite(InputStream inputStream, String filePath, int config, int option, byte[] programArray, 
                boolean[] boolArray, byte scaleType, short[] dimensions) {
    init(inputStream, filePath, config, option, programArray, boolArray, scaleType, dimensions, false);
  }

  public Sprite() {
  }
  
  private void init(InputStream inputStream, String filePath, int config, int option, byte[] programArray, 
                    boolean[] boolArray, byte scaleType, short[] dimensions, boolean trimmed) {
    boolean shouldTrim = false;
    String fileName = filePath;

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
      shouldTrim = true;
    }

    this.trimmed = trimmed;
    this.flags = programArray;

    int fileNameLength = fileName.length();
    String lastChar = fileName.substring(fileNameLength - 1, fileNameLength);
    
    // '*' and '?' paths take the frame count from the remaining config bits and load no images at
    // all.
    if (lastChar.compareTo("*") == 0) {
      this.looping = true;
      this.baseName = fileName.substring(0, fileNameLength - 1);
      this.frameCount = config;
    } else if (lastChar.compareTo("?") == 0) {
      this.optional = true;
      this.baseName = fileName.substring(0, fileNameLength - 1);
      this.frameCount = config;
    } else if (lastChar.compareTo("+") == 0) {
      this.baseName = fileName.substring(0, fileNameLength - 1);
    }

    if (!this.looping && !this.optional) {
      this.frames = new Image[this.frameCount];
      
      // A single frame loads filePath unchanged, even if it ends in '+'.
      if (this.frameCount == 1) {
        try {
          this.frames[0] = Image.createImage(filePath);
        } catch (Exception e) {
          // Carregamento falhou, frame permanece null
        }
      } else {
        try {
          // Frames load as base0.png, base1.png and so on; the first failure stops the loop and
          // leaves the later frames null.
          for (int i = 0; i < this.frameCount; ++i) {
            StringBuffer pathBuilder = new StringBuffer();
            pathBuilder.append(this.baseName).append(i).append(".png");
            String frameName = pathBuilder.toString();
            this.frames[i] = Image.createImage(frameName);
          }
        } catch (Exception e) {
          // Carregamento de frames falhou, frames permanecem null
        }
      }

      if (shouldTrim) {
        this.rects = dimensions;
      } else if (dimensions == null) {
        // With no dimensions, config is used as the frame count for the vertical grid split; 0 is
        // treated as 1.
        this.rects = MainClass.buildSpriteRects(dimensions, config, this.frames[0]);
      } else {
        // Each dimension pair is one frame's width and height, so the rect count is half the array
        // length; the null branch here is never reached.
        int rectsCount = dimensions == null ? config : dimensions.length >> 1;
        this.rects = MainClass.buildSpriteRects(dimensions, rectsCount, this.frames[0]);
      }
    }
  }
}
