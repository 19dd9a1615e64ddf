/*
 * Parses a hard-coded JSON array of occupant-payer records with APTOccupantPayer.valueListOf and
 * prints the code of each record's nested complex, one per line. It runs on its own through main
 * and shares no state with other classes.
 */
package kr.co.valvinix.auth.residence.rest;

import java.util.List;

import kr.co.valvinix.auth.residence.integrated.dto.APTComplex;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayer;

public class Test {

    public static void main(String[] args) {
        // The sample array holds a single record whose nested complex object carries the code that
        // gets printed, and its moveOutDate is explicitly null.
        String jsonStr = "[{\"unitNo\":301,\"buildingNo\":101,\"occupantCode\":\"202100000737\",\"payerCode\":\"80480010103012\","
                + "\"moveInDate\":\"0001-01-01T00:00:00\","
                + "\"moveOutDate\":null,"
                + "\"complex\":{\"code\":\"480\",\"name\":\"샘플단지1차\",\"displayName\":\"샘플　예시아파트\","
                + "\"address\":\"서울특별시 예시구 샘플로 123-45(예시동)\","
                + "\"postalCode\":\"00000 \",\"phoneNumber\":\"02-0000-0000\",\"latitude\":0,\"longitude\":0,"
                + "\"district\":0,\"billingMonthDifference\":-1,\"availableToApplyDirectDebit\":true,"
                + "\"createdAt\":\"2022-07-26T00:00:00+09:00\",\"updatedAt\":\"2022-07-26T00:00:00+09:00\","
                + "\"buildingNoes\":[101,102,103,104,105,106,107]}}]";

        try {
            List<APTOccupantPayer> occupantPayers = APTOccupantPayer.valueListOf(jsonStr);
            // A record with no complex would make the getCode step throw on null, and the catch
            // below reports that failure like a parse error.
            occupantPayers.stream().map(APTOccupantPayer::getComplex).map(APTComplex::getCode).forEach(System.out::println);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing after printing the trace ends main with an uncaught exception, so a
            // failure is not silently swallowed.
            throw new RuntimeException(e);
        }
    }
}
