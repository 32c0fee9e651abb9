/*
 * Parses a color state list from XML and pairs a parsed list with the Configuration it was loaded
 * under. createFromXml skips to the root tag and accepts only <selector>, then hands the same
 * parser to inflate. inflate reads each <item> in turn through an AttributeSet view of that
 * parser. It builds one state spec and one alpha-adjusted color per item and returns them as a
 * ColorStateList.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pairs a parsed color state list with the Configuration it was loaded under.
 */
class AppCompatColorStateListInflater {
    /**
     * The parsed list. Instances only hold the two values given to the constructor.
     */
    final ColorStateList value;
    final Configuration configuration;

    AppCompatColorStateListInflater(ColorStateList colorStateList, Configuration configuration) {
        this.value = colorStateList;
        this.configuration = configuration;
    }

    /**
     * Parses a color state list from XML whose root element must be <selector>.
     */
    public static ColorStateList createFromXml(Resources resources, XmlPullParser xmlPullParser, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        // The attribute set reads through the live parser, so inside inflate it always describes
        // whichever tag the parser is on at that moment.
        AttributeSet attributeSet = Xml.asAttributeSet(xmlPullParser);
        int next;
        // skip ahead to the first start tag or the end of the document
        do {
            next = xmlPullParser.next();
        } while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT);
        // A document that ends before any start tag is rejected.
        if (next != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = xmlPullParser.getName();
        // Any other root tag, even a valid one, falls through to the exception below.
        if (name.equals("selector")) {
            return inflate(resources, xmlPullParser, attributeSet, theme);
        }
        throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": invalid color state list tag " + name);
    }

    /**
     * Collects one state spec and one color per <item> found at the selector's child depth. Deeper
     * elements are skipped. The loop stops at the end of the document or at an end tag above item
     * depth, which is the selector's own closing tag.
     */
    private static ColorStateList inflate(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        // The parser is on <selector>, so its items sit one level deeper. Depth 1 for the selector
        // gives items at depth 2.
        int innerDepth = xmlPullParser.getDepth() + 1;
        // Twenty slots to start with. Each append result is assigned back, because
        // GrowingArrayUtils.append may hand back a larger array once count reaches the length.
        int[][] stateSpecs = new int[20][];
        int[] colors = new int[20];
        int count = 0;
        while (true) {
            int next = xmlPullParser.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = xmlPullParser.getDepth();
            if (depth < innerDepth && next == XmlPullParser.END_TAG) {
                break;
            }
            // The depth test keeps a nested <item> inside some other child from being taken as a
            // state entry.
            if (next == XmlPullParser.START_TAG && depth <= innerDepth && xmlPullParser.getName().equals("item")) {
                int[] attrs = R.styleable.ColorStateListItem;
                // Without a theme, attributes are read from resources alone, so theme attribute
                // references are not resolved by the theme.
                TypedArray typedArray = theme == null ? resources.obtainAttributes(attributeSet, attrs) : theme.obtainStyledAttributes(attributeSet, attrs, 0, 0);
                // An item without a color gets opaque magenta.
                int color = typedArray.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                float alphaMod = 1.0f;
                // The first alpha attribute wins. If neither is present the alpha is left
                // unchanged (factor 1.0).
                if (typedArray.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0f);
                } else if (typedArray.hasValue(R.styleable.ColorStateListItem_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_alpha, 1.0f);
                }
                typedArray.recycle();
                // The attribute count is an upper bound on the number of states, since color and
                // alpha attributes are skipped.
                int attributeCount = attributeSet.getAttributeCount();
                int[] stateSpec = new int[attributeCount];
                int stateCount = 0;
                for (int index = 0; index < attributeCount; index++) {
                    int attributeNameResource = attributeSet.getAttributeNameResource(index);
                    // every attribute other than color and alpha is a state
                    if (!(attributeNameResource == android.R.attr.color || attributeNameResource == android.R.attr.alpha || attributeNameResource == R.attr.alpha)) {
                        if (!attributeSet.getAttributeBooleanValue(index, false)) {
                            // A false state is stored as a negative id. So state_pressed="false"
                            // adds minus the state_pressed id, which matches only when the view is
                            // not pressed.
                            attributeNameResource = -attributeNameResource;
                        }
                        stateSpec[stateCount] = attributeNameResource;
                        stateCount++;
                    }
                }
                // Cuts the spec down to the stateCount entries that were actually filled.
                int[] trimmedStateSpec = StateSet.trimStateSet(stateSpec, stateCount);
                // The item's alpha is scaled and rounded, so alpha 255 with factor 0.5 becomes
                // 128.
                colors = GrowingArrayUtils.append(colors, count, ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaMod)));
                stateSpecs = GrowingArrayUtils.append(stateSpecs, count, trimmedStateSpec);
                count++;
            }
        }
        // Copies into arrays of exactly count entries. Items keep document order, so the first
        // matching item decides the color.
        int[] colorList = new int[count];
        int[][] stateSpecList = new int[count][];
        // With no items, count is 0 and the list is built from two empty arrays.
        System.arraycopy(colors, 0, colorList, 0, count);
        System.arraycopy(stateSpecs, 0, stateSpecList, 0, count);
        return new ColorStateList(stateSpecList, colorList);
    }
}
