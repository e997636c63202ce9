/*
 * Checks that OpenWeather condition ids map to face codes at the ends of their ranges, with ids
 * outside 200–804 falling back to 3200, and that descriptions are capitalised word by word.
 */
package com.peltera.watchface.diamondbling.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// OpenWeather condition ids to face codes, and capitalised descriptions.
public class ConvertConditionTest {

    @Test
    public void mapsConditionIdsAtTheRangeBorders() {
        assertEquals(4, ConvertCondition.ConvertConditionResult(200));
        // 521 and 522 sit on either side of a range border, so each maps to its own code.
        assertEquals(11, ConvertCondition.ConvertConditionResult(521));
        assertEquals(12, ConvertCondition.ConvertConditionResult(522));
        assertEquals(15, ConvertCondition.ConvertConditionResult(741));
        assertEquals(32, ConvertCondition.ConvertConditionResult(800));
        assertEquals(44, ConvertCondition.ConvertConditionResult(804));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(805));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(199));
    }

    @Test
    public void capitalizesEachWordAndKeepsEmptyWords() {
        assertEquals("Heavy Rain", StringFormater.capitalize("heavy RAIN"));
        // Splitting keeps empty words, so leading and doubled spaces come back unchanged.
        assertEquals(" Heavy Rain", StringFormater.capitalize(" heavy rain"));
        assertEquals("Heavy  Rain", StringFormater.capitalize("heavy  RAIN"));
        assertEquals("", StringFormater.capitalize(""));
    }
}
