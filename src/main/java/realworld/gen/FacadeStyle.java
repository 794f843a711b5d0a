package realworld.gen;

/** Facade analyzed from a photo (or defaults). */
public final class FacadeStyle {
    public String wall;
    public String window = "minecraft:gray_stained_glass_pane";
    public String groundWindow = "minecraft:glass_pane";
    public String trim = null;
    public int windowPeriod = 3;
    public int windowWidth = 1;
    public int floorHeight = 3;
    public int windowHeight = 1;
    /**
     * null unless analyze measured a floor period.
     */
    public Integer floorsHint = null;
    public boolean shopfront = false;
    // Visual details of the facade. null = unknown = the default grammar decides.
    public String timber = null;
    public String corner = null;    // quoin
    public String plinth = null;    // base course
    public String shutter = null;   // shutters
    public String stripe = null;    // horizontal stripe
    public boolean blind = false;
    public boolean highWindows = false;
    public boolean haussmann = false;
    public boolean curtainWall = false;  // glass surface
    public String shopBand = null;
    public String door = null;      // main door
    public boolean wideDoor = false;
    public boolean storeFront = false;
    /** Provenance of the style ("auto" by default). */
    public String source = "auto";
    /**
     * Set by analyze: below 0.45 the style is rejected or reduced to material only.
     */
    public double confidence = 0;
    /**
     * TRUE when only the WALL MATERIAL was extracted; the window grammar stays at base.
     */
    public boolean materialOnly = false;
    /** Index of the matched building edge, -1 if none. */
    public int matchedEdge = -1;

    /**
     * Only the wall is set; every other field keeps its default until analysis or the caller fills
     * it.
     */
    public FacadeStyle(String wall) { this.wall = wall; }

    @Override
    public String toString() {
        // floorsHint prints as "null" when no storey count was measured.
        return String.format("%smur=%s fenêtre=%s période=%d largeur=%d étage=%d étages=%s commerce=%s source=%s conf=%.2f",
                materialOnly ? "[matériau seul] " : "", wall, window,
                windowPeriod, windowWidth, floorHeight, floorsHint, shopfront, source, confidence);
    }
}
