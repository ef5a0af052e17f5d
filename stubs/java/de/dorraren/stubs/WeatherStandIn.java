/*
 * The XML has fewer elements than the real service's current-weather document, which also reports
 * sunrise and sunset, a feels-like temperature and visibility; a client reading those finds
 * nothing here.
 */
package de.dorraren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the OpenWeatherMap current weather service (api.openweathermap.org,
 * /data/2.5/weather) in XML mode: the place by zip= ("code,country"; without a country the
 * service takes "us"), by q= ("town[,country]") or by lat= and lon= (the nearest place of the
 * table), units (metric, imperial, standard), lang (de or English), appid (any non-empty key, so
 * the app's placeholder key works). The weather comes from a small table of German towns; the
 * observation time is now. An unknown place gets the service's 404 "city not found" answer.
 * Only mode=xml is served.
 */
final class WeatherStandIn {

	private static final class Place {
		final String[] names;
		final String[] zips;
		final long id;
		final double lat, lon, celsius, windSpeed, pressure;
		final int humidity, windDegrees, clouds, weatherId;
		final String textDe, textEn;

		Place(String names, String zips, long id, double lat, double lon, double celsius, int humidity, double pressure,
				double windSpeed, int windDegrees, int clouds, int weatherId, String textDe, String textEn) {
			this.names = names.split("\\|");
			this.zips = zips.split("\\|");
			this.id = id;
			this.lat = lat;
			this.lon = lon;
			this.celsius = celsius;
			this.humidity = humidity;
			this.pressure = pressure;
			this.windSpeed = windSpeed;
			this.windDegrees = windDegrees;
			this.clouds = clouds;
			this.weatherId = weatherId;
			this.textDe = textDe;
			this.textEn = textEn;
		}
	}

	/** All in Germany (country DE). The first name is the one the service answers with. */
	private static final Place[] PLACES = {
		new Place("Berlin", "10115|10117|11011", 2950159, 52.5244, 13.4105, 14.6, 62, 1016, 4.1, 225, 20, 801, "ein paar Wolken", "few clouds"),
		new Place("Hamburg", "20095|20097", 2911298, 53.5753, 10.0153, 12.1, 81, 1009, 6.2, 270, 75, 500, "Leichter Regen", "light rain"),
		new Place("München|Muenchen|Munich", "80331|80333", 2867714, 48.1374, 11.5755, 18.3, 45, 1021, 1.2, 90, 0, 800, "Klarer Himmel", "clear sky"),
		new Place("Köln|Koeln|Cologne", "50667|50668", 2886242, 50.9333, 6.95, 11.0, 88, 1012, 3.0, 200, 90, 804, "Bedeckt", "overcast clouds"),
		new Place("Frankfurt am Main|Frankfurt", "60311|60313", 2925533, 50.1155, 8.6842, 15.2, 55, 1018, 2.5, 160, 40, 802, "Mäßig bewölkt", "scattered clouds"),
	};

	private static final String[] DIRECTIONS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StandInServer.params(exchange.getRequestURI().getRawQuery());
		String appid = q.containsKey("appid") ? q.get("appid") : q.get("APPID");
		if (appid == null || appid.isEmpty()) {
			error(exchange, 401, "Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.");
			return;
		}
		if (!"xml".equals(q.get("mode"))) {
			error(exchange, 400, "This stand-in serves mode=xml only");
			return;
		}
		Place place = null;
		String coordLat = null, coordLon = null;
		if (q.containsKey("lat") || q.containsKey("lon")) {
			double lat, lon;
			try {
				lat = Double.parseDouble(q.getOrDefault("lat", ""));
				lon = Double.parseDouble(q.getOrDefault("lon", ""));
			} catch (NumberFormatException e) {
				error(exchange, 400, "wrong latitude");
				return;
			}
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
				error(exchange, 400, Math.abs(lat) > 90 ? "wrong latitude" : "wrong longitude");
				return;
			}
			double best = Double.MAX_VALUE;
			for (Place p : PLACES) {
				// Any valid coordinate, even one far outside Germany, is matched to the nearest
				// table town, whereas the real service answers with the place at that position;
				// the reply still echoes the requested coordinates.
				double dx = (p.lon - lon) * Math.cos(Math.toRadians(lat)), dy = p.lat - lat;
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					place = p;
				}
			}
			coordLat = coordinate(lat);
			coordLon = coordinate(lon);
		} else if (q.containsKey("zip") || q.containsKey("q")) {
			if (q.containsKey("zip"))
				place = find(q.get("zip"), "us", true);
			if (place == null && q.containsKey("q"))
				place = find(q.get("q"), null, false);
		} else {
			error(exchange, 400, "Nothing to geocode");
			return;
		}
		if (place == null) {
			error(exchange, 404, "city not found");
			return;
		}
		boolean de = "de".equalsIgnoreCase(q.get("lang"));
		String units = q.getOrDefault("units", "standard");
		// The document writes this one value as min and max too, while the real service can report
		// a range around the current reading.
		double temperature = units.equals("metric") ? place.celsius : units.equals("imperial") ? place.celsius * 9 / 5 + 32 : place.celsius + 273.15;
		String tempUnit = units.equals("metric") ? "celsius" : units.equals("imperial") ? "fahrenheit" : "kelvin";
		double speed = units.equals("imperial") ? place.windSpeed * 2.23694 : place.windSpeed;
		int offset = ZoneId.of("Europe/Berlin").getRules().getOffset(Instant.now()).getTotalSeconds();
		String now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
		String text = de ? place.textDe : place.textEn;
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>"
				+ "<city id=\"" + place.id + "\" name=\"" + place.names[0] + "\">"
				+ "<coord lon=\"" + (coordLon != null ? coordLon : coordinate(place.lon)) + "\" lat=\"" + (coordLat != null ? coordLat : coordinate(place.lat)) + "\"></coord>"
				+ "<country>DE</country><timezone>" + offset + "</timezone></city>"
				+ "<temperature value=\"" + number(temperature) + "\" min=\"" + number(temperature) + "\" max=\"" + number(temperature) + "\" unit=\"" + tempUnit + "\"></temperature>"
				+ "<humidity value=\"" + place.humidity + "\" unit=\"%\"></humidity>"
				+ "<pressure value=\"" + number(place.pressure) + "\" unit=\"hPa\"></pressure>"
				+ "<wind><speed value=\"" + number(speed) + "\" unit=\"" + (units.equals("imperial") ? "mph" : "m/s") + "\"></speed>"
				+ "<direction value=\"" + place.windDegrees + "\" code=\"" + DIRECTIONS[(int) Math.round(place.windDegrees / 22.5) % 16] + "\"></direction></wind>"
				+ "<clouds value=\"" + place.clouds + "\"></clouds>"
				+ "<precipitation mode=\"" + (place.weatherId < 700 ? "rain" : "no") + "\"></precipitation>"
				+ "<weather number=\"" + place.weatherId + "\" value=\"" + text + "\"></weather>"
				+ "<lastupdate value=\"" + now + "\"></lastupdate></current>";
		StandInServer.send(exchange, 200, "application/xml", xml);
	}

	/** "name[,country]" or "zip[,country]"; a given country must be DE. */
	private static Place find(String value, String defaultCountry, boolean zip) {
		String[] parts = value.split(",");
		String key = parts[0].trim();
		String country = parts.length > 1 ? parts[parts.length - 1].trim() : defaultCountry;
		if (country != null && !country.equalsIgnoreCase("de"))
			return null;
		for (Place p : PLACES)
			for (String s : zip ? p.zips : p.names)
				if (s.equalsIgnoreCase(key))
					return p;
		return null;
	}

	private static String number(double value) {
		return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	private static String coordinate(double value) {
		return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	private static void error(HttpExchange exchange, int code, String message) throws IOException {
		StandInServer.send(exchange, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ClientError><cod>" + code
				+ "</cod><message>" + message + "</message></ClientError>");
	}
}
