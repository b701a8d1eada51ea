package decoder;

import java.util.ArrayList;

import format.AbstractStyle;

/** Stand-in for the Honeywell DecodeManager style list (see Decoder). */
public class StyleList extends ArrayList<AbstractStyle> {
}
