/*
 * Part of the stand-ins in stubs/ (not product code): one punch as the Tallezo cloud replacement and the
 * Control iD clock stand-in keep it, and its AFD type-3 record.
 */
package com.tallezo.stubs;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Punch {

    static final DateTimeFormatter AFD_TIME = DateTimeFormatter.ofPattern("ddMMyyyyHHmm");
    /** 9-digit NSR, type 3, ddMMyyyyHHmm, 12-digit PIS, 4 hex digits of CRC-16. */
    static final Pattern RECORD = Pattern.compile("(\\d{9})3(\\d{12})(\\d{12})([0-9A-F]{4})");

    final long nsr;
    final LocalDateTime time;
    final String pis;

    Punch(long nsr, LocalDateTime time, String pis) {
        this.nsr = nsr;
        this.time = time;
        this.pis = pis;
    }

    /** A punch of the data file: "time" is "HH:mm" (today) or an ISO date-time. */
    static Punch of(JsonObject json) {
        String time = json.get("time").getAsString();
        LocalDateTime dateTime = time.length() <= 5 ? LocalDate.now().atTime(LocalTime.parse(time)) : LocalDateTime.parse(time);
        return new Punch(json.get("nsr").getAsLong(), dateTime, json.get("pis").getAsString());
    }

    /** A 38-character record, or null when it is not one or its CRC is wrong. */
    static Punch parse(String record) {
        Matcher matcher = RECORD.matcher(record);
        if (!matcher.matches() || crc16(record.substring(0, 34)) != Integer.parseInt(matcher.group(4), 16)) {
            return null;
        }
        return new Punch(Long.parseLong(matcher.group(1)), LocalDateTime.parse(matcher.group(2), AFD_TIME),
                String.valueOf(Long.parseLong(matcher.group(3))));
    }

    /** The record without CRC: what the Tallezo AFD export lists. */
    String record() {
        return String.format("%09d3%s%012d", nsr, AFD_TIME.format(time), Long.parseLong(pis));
    }

    /** The record with its CRC: what a clock's get_afd lists. */
    String recordWithCrc() {
        String record = record();
        return record + String.format("%04X", crc16(record));
    }

    /** CRC-16/KERMIT (polynomial 0x1021, reflected, initial value 0). */
    static int crc16(String text) {
        int crc = 0;
        for (char c : text.toCharArray()) {
            crc ^= c;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }
}
