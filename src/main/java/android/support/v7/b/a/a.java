package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.b.a_2;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import hk.zalnovan.komicareader.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pairs a parsed color state list with the Configuration it was loaded under.
 */
class a {
    final ColorStateList a_3;
    final Configuration b;

    a(ColorStateList colorStateList, Configuration configuration) {
        this.a_3 = colorStateList;
        this.b = configuration;
    }

    /**
     * Parses a color state list from XML whose root element must be <selector>. Event 2 is
     * START_TAG and 1 is END_DOCUMENT.
     */
    public static ColorStateList a(Resources resources, XmlPullParser xmlPullParser, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        AttributeSet attributeSet = Xml.asAttributeSet(xmlPullParser);
        int next;
        // skip ahead to the first start tag or the end of the document
        do {
            next = xmlPullParser.next();
        } while (next != 2 && next != 1);
        // A document that ends before any start tag is rejected.
        if (next != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = xmlPullParser.getName();
        if (name.equals("selector")) {
            return a(resources, xmlPullParser, attributeSet, theme);
        }
        throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": invalid color state list tag " + name);
    }

    /**
     * Collects one state spec and one color per <item> found at the selector's child depth. Deeper
     * elements are skipped. The loop stops at the end of the document or at an end tag above item
     * depth, which is the selector's own closing tag.
     */
    private static ColorStateList a(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        int innerDepth = xmlPullParser.getDepth() + 1;
        int[][] stateSpecs = new int[20][];
        int[] colors = new int[20];
        int count = 0;
        while (true) {
            int next = xmlPullParser.next();
            if (next == 1) {
                break;
            }
            int depth = xmlPullParser.getDepth();
            if (depth < innerDepth && next == 3) {
                break;
            }
            if (next == 2 && depth <= innerDepth && xmlPullParser.getName().equals("item")) {
                int[] attrs = android.support.v7.a.a.at;
                TypedArray typedArray = theme == null ? resources.obtainAttributes(attributeSet, attrs) : theme.obtainStyledAttributes(attributeSet, attrs, 0, 0);
                // -65281 is 0xFFFF00FF, opaque magenta. An item without a color gets it.
                int color = typedArray.getColor(android.support.v7.a.a.aw, -65281);
                float alphaMod = 1.0f;
                // The first alpha attribute wins. If neither is present the alpha is left
                // unchanged (factor 1.0).
                if (typedArray.hasValue(android.support.v7.a.a.av)) {
                    alphaMod = typedArray.getFloat(android.support.v7.a.a.av, 1.0f);
                } else if (typedArray.hasValue(android.support.v7.a.a.au)) {
                    alphaMod = typedArray.getFloat(android.support.v7.a.a.au, 1.0f);
                }
                typedArray.recycle();
                int attributeCount = attributeSet.getAttributeCount();
                int[] stateSpec = new int[attributeCount];
                int stateCount = 0;
                for (int index = 0; index < attributeCount; index++) {
                    int attributeNameResource = attributeSet.getAttributeNameResource(index);
                    // every attribute other than color and alpha is a state
                    if (!(attributeNameResource == android.R.attr.color || attributeNameResource == android.R.attr.alpha || attributeNameResource == R.attr.alpha)) {
                        int nextCount = stateCount + 1;
                        if (!attributeSet.getAttributeBooleanValue(index, false)) {
                            attributeNameResource = -attributeNameResource;
                        }
                        stateSpec[stateCount] = attributeNameResource;
                        stateCount = nextCount;
                    }
                }
                // Cuts the spec down to the stateCount entries that were actually filled.
                int[] trimmedStateSpec = StateSet.trimStateSet(stateSpec, stateCount);
                // The item's alpha is scaled and rounded, so alpha 255 with factor 0.5 becomes
                // 128.
                colors = c.a(colors, count, a_2.b(color, Math.round(((float) Color.alpha(color)) * alphaMod)));
                stateSpecs = (int[][]) c.a(stateSpecs, count, trimmedStateSpec);
                count++;
            }
        }
        // Copies into arrays of exactly count entries. Items keep document order, so the first
        // matching item decides the color.
        int[] colorList = new int[count];
        int[][] stateSpecList = new int[count][];
        System.arraycopy(colors, 0, colorList, 0, count);
        System.arraycopy(stateSpecs, 0, stateSpecList, 0, count);
        return new ColorStateList(stateSpecList, colorList);
    }
}
