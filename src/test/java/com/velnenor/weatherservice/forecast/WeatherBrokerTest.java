/*
 * Runs WeatherBroker's search, weather, reverse-position and id lookups against a WeatherApiServer
 * that is started before each test and stopped after it. Each test builds its broker with the
 * test's widget id and a unit format, then compares the parsed WeatherSet or WeatherLocation with
 * expected values. The last two tests show how the broker fails: an unknown place gives an empty
 * list or a DataNotFoundException. A consent value saved under the same widget id makes the broker
 * return no data. Expected unit and offset values come from the usual Fahrenheit, wind speed and
 * time zone formulas rather than from fixed numbers.
 */
package com.velnenor.weatherservice.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.weatherservice.settings.Settings;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherapi.WeatherApiServer;

/**
 * The weather jobs of WeatherBroker against the local stand-in for the weather API.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherBrokerTest {

    private WeatherApiServer mServer;
    private Context mContext;
    private Resources mRes;
    /**
     * JUnit makes a new instance for each test, so each test has its own id, and the broker and
     * the settings preferences in noDataWithoutConsent use that same id.
     */
    private UUID mWidgetId = UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        // Started anew for each test and stopped in tearDown, so no server outlives its test.
        mServer = WeatherApiServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mRes = mContext.getResources();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private WeatherBroker broker(int unitFormat) {
        WeatherBroker broker = new WeatherBroker(mContext, mWidgetId);
        broker.setUnitFormat(unitFormat);
        return broker;
    }

    @Test
    public void searchedCityGetsCurrentWeatherAndForecast() throws Exception {
        WeatherBroker broker = broker(AbstractWeatherBroker.UNIT_FORMAT_METRIC);
        // The search text as the location screen shows a city.
        ArrayList<WeatherLocation> found = broker.getLocations(mRes, "São Paulo / Brazil");
        assertEquals(1, found.size());
        assertEquals("São Paulo", found.get(0).getCity());
        assertEquals("Brazil", found.get(0).getCountry());

        WeatherSet set = broker.getWeatherData(mRes, found.get(0).getId());
        assertTrue(set.getCurrentCondition().getWeatherText().length() > 0);
        // Five daily forecasts, with index 0 for today.
        assertEquals(5, set.getNrOfForecasts());
        assertTrue(set.getForecastSummary().length() > 0);
        // Days 2 to 4 always lie within the 72 hours, so each gets its hourly page.
        for (int i = 1; i < 4; i++) {
            // Index i is day i + 1 in the URL, so i = 1 expects "?day=2", up to i = 3 with
            // "?day=4".
            assertTrue(set.getForecastCondition(i).getUrl().contains(
                    "hourly-weather-forecast/" + found.get(0).getId() + "?day=" + (i + 1)));
        }
    }

    @Test
    public void positionGivesNearestCity() throws Exception {
        WeatherLocation here = new WeatherLocation(59.334591, 18.063240, 0);
        broker(AbstractWeatherBroker.UNIT_FORMAT_METRIC).updateLocationFromCoordinates(mRes, here);
        assertEquals("Stockholm", here.getCity());
        assertEquals("Sweden", here.getCountry());
    }

    @Test
    public void unitsFollowTheSetting() throws Exception {
        WeatherSet metric =
                broker(AbstractWeatherBroker.UNIT_FORMAT_METRIC).getWeatherData(mRes, "200112");
        WeatherSet imperial =
                broker(AbstractWeatherBroker.UNIT_FORMAT_IMPERIAL).getWeatherData(mRes, "200112");
        // Fahrenheit is Celsius times 1.8 plus 32, so 20 °C should read about 68 °F. The 1.5°
        // margin allows for each value being rounded on its own.
        assertEquals(metric.getCurrentCondition().getTemperature() * 1.8 + 32,
                imperial.getCurrentCondition().getTemperature(), 1.5);
        assertEquals(metric.getMaxTemperature(0) * 1.8 + 32, imperial.getMaxTemperature(0), 1.5);
        assertEquals(metric.getMinTemperature(4) * 1.8 + 32, imperial.getMinTemperature(4), 1.5);
        // Metric wind comes in km/h and is kept in m/s; imperial stays in mi/h.
        assertEquals(metric.getCurrentCondition().getWindSpeed() * 2.237,
                imperial.getCurrentCondition().getWindSpeed(), 2);
    }

    @Test
    public void gmtOffsetKeepsHalfHours() throws Exception {
        WeatherBroker broker = broker(AbstractWeatherBroker.UNIT_FORMAT_METRIC);
        // A 5.5 hour offset must come back with its half hour, so the value is compared as a float
        // with no margin.
        assertEquals(5.5f, broker.getWeatherData(mRes, "200107").getGmtOffset(), 0f);
        // Taken from the zone rules at the current instant, so the expected value follows daylight
        // saving time (-3.5 or -2.5 hours).
        float stJohns = ZoneId.of("America/St_Johns").getRules().getOffset(Instant.now())
                .getTotalSeconds() / 3600f;
        assertEquals(stJohns, broker.getWeatherData(mRes, "200118").getGmtOffset(), 0f);
    }

    @Test
    public void unknownPlacesGiveNoData() throws Exception {
        WeatherBroker broker = broker(AbstractWeatherBroker.UNIT_FORMAT_METRIC);
        // An unknown search text gives an empty list and no exception, unlike the id lookups
        // below.
        assertTrue(broker.getLocations(mRes, "Atlantis").isEmpty());
        assertThrows(AbstractWeatherBroker.DataNotFoundException.class,
                () -> broker.getWeatherData(mRes, "cityid:999999"));
        // Only the id is set here; the other three arguments are null, and the lookup by that id
        // must throw.
        WeatherLocation unknown = new WeatherLocation(null, null, null, "999999");
        assertThrows(AbstractWeatherBroker.DataNotFoundException.class,
                () -> broker.updateLocationFromId(mRes, unknown));
    }

    @Test
    public void noDataWithoutConsent() throws Exception {
        // commit writes at once, so the broker made on the next line already sees the value under
        // this widget id.
        ServiceUtils.getSettingsSharedPreference(mContext, mWidgetId).edit()
                .putInt(Settings.KEY_CTA, Settings.VALUE_CTA_IS_CTA).commit();
        WeatherBroker broker = broker(AbstractWeatherBroker.UNIT_FORMAT_METRIC);
        WeatherLocation here = new WeatherLocation(59.33, 18.07, 0);
        assertThrows(AbstractWeatherBroker.DataNotFoundException.class,
                () -> broker.updateLocationFromCoordinates(mRes, here));
        assertTrue(broker.getLocations(mRes, "Stockholm").isEmpty());
    }
}
