/*
 * Client for a remote occupant and payer REST API rooted at properties.apiHost. Each method
 * percent-encodes its arguments as path segments and creates a new default HttpClient for that one
 * call. It parses a 200 response body as UTF-8 through a DTO's valueOf or valueListOf; any other
 * status yields null. Client and response are closed in finally on every exit, including early
 * returns. The code-pair lookups need occupant and payer codes, which getOccupantPayerByComplex
 * resolves from complex, building and unit; the static isMember matches a phone number against a
 * member list. Verifier subclasses inherit these calls rather than holding an instance.
 */
package kr.co.valvinix.auth.residence.integrated;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import kr.co.valvinix.auth.residence.integrated.dto.APTComplexAdminCertification;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayer;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayerApplication;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayerApplicationRequest;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayerMember;

import net.raltaza.keycloak.phone.util.PhoneNumberFormatUtil;
import net.raltaza.keycloak.tokencode.impl.TokenCodeServiceImpl;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;
import org.keycloak.services.validation.Validation;
import org.keycloak.util.JsonSerialization;

public class APTOccupantPayerApiImpl {
    private static final Logger logger = Logger.getLogger(TokenCodeServiceImpl.class);

    /**
     * Built once per instance from defaultValueOf. Its apiHost is the prefix of every request URL,
     * so it must not end with a slash if double slashes are to be avoided.
     */
    private final APTProperties properties = APTProperties.defaultValueOf();

    /**
     * URLEncoder does HTML form encoding, so a space becomes "+". Swapping "+" for "%20" makes the
     * result valid as a path segment, for example "101 B" becomes "101%20B", and a literal "+" in
     * the input is already "%2B" by then. "/" is encoded to "%2F", so one argument cannot add path
     * levels. URLEncoder leaves "." alone, so a whole segment of "." or ".." would be a dot
     * segment that URL normalization resolves; it becomes "%2E" or "%2E%2E" instead. The
     * IOException in the signature comes from the charset lookup.
     */
    private static String encodePathSegment(String segment) throws IOException {
        String encoded = URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        if (encoded.equals(".") || encoded.equals("..")) encoded = encoded.replace(".", "%2E");
        return encoded;
    }

    /**
     * The phoneNumber parameter is not used in the request; the lookup is by code alone. It
     * returns null for a non-200 status or when valueOf yields null.
     */
    public APTComplexAdminCertification findCertificationByAuthCode(String phoneNumber, String code)
            throws IOException {
        String destUrl = String.format("%s/findCertification/%s",
                properties.apiHost,
                encodePathSegment(code));
        HttpGet httpGet = new HttpGet(destUrl);
        httpGet.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("FindCertificationByAuthCode %s", destUrl));

        APTComplexAdminCertification complexAdminCert = null;
        try {
            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpGet);
            logger.info(String.format("- response %s", response.getStatusLine()));

            // Returning here still runs the finally block, so the client and response are closed
            // on this path too.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return complexAdminCert;

            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            logger.info(String.format("- message %s", responseString));

            // The parsed record is returned as is; checking the login flag and the phone number is
            // left to the caller.
            complexAdminCert = APTComplexAdminCertification.valueOf(responseString);
            if (complexAdminCert != null) return complexAdminCert;
        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return null;
    }

    /**
     * A null phone number returns null without a request. A non-200 status also returns null, not
     * an empty list, so callers cannot tell a missing payer from a failed call by the result
     * alone.
     */
    public List<APTOccupantPayer> findOccupantPayers(String phoneNumber)
            throws IOException {
        if (phoneNumber == null) return null;

        String destUrl = String.format("%s/findOccupantPayers/%s",
                properties.apiHost,
                encodePathSegment(phoneNumber));
        HttpGet httpGet = new HttpGet(destUrl);
        httpGet.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("FindOccupantPayers %s", destUrl));

        List<APTOccupantPayer> occupantPayers = null;
        try {
            logger.info(String.format("- request destUrl %s", destUrl));

            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpGet);
            logger.info(String.format("- response %s", response.getStatusLine()));

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(String.format("- message %s", responseString));
                logger.debug(String.format("- http status %s", response.getStatusLine().getStatusCode()));

                // Every payer linked to that phone number is parsed from a JSON array body through
                // valueListOf.
                occupantPayers = APTOccupantPayer.valueListOf(responseString);
                logger.info("occupantPayers: " + Arrays.deepToString(occupantPayers.toArray()));
            }

        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return occupantPayers;
    }

    /**
     * Looks up one payer by its occupant and payer code pair. Either code being null returns null
     * instead of throwing, unlike the member and head lookups below.
     */
    public APTOccupantPayer getOccupantPayer(String occupantCode, String payerCode)
            throws IOException {
        if (occupantCode == null || payerCode == null) return null;

        String destUrl = String.format("%s/getOccupantPayer/%s/%s",
                properties.apiHost,
                encodePathSegment(occupantCode),
                encodePathSegment(payerCode));
        HttpGet httpGet = new HttpGet(destUrl);
        httpGet.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("GetOccupantPayer %s", destUrl));

        APTOccupantPayer occupantPayer = null;
        try {
            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpGet);
            logger.info(String.format("- response %s", response.getStatusLine()));

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(String.format("- message %s", responseString));

                occupantPayer = APTOccupantPayer.valueOf(responseString);
            }
        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return occupantPayer;
    }

    /**
     * Uses the same getOccupantPayer endpoint with three segments: complex, building and unit.
     * Null arguments return null without a request.
     */
    public APTOccupantPayer getOccupantPayerByComplex(String complexCode, String buildingNo, String unitNo)
            throws IOException {
        if (complexCode == null || buildingNo == null || unitNo == null) return null;

        String destUrl = String.format("%s/getOccupantPayer/%s/%s/%s",
                properties.apiHost,
                encodePathSegment(complexCode),
                encodePathSegment(buildingNo),
                encodePathSegment(unitNo));
        HttpGet httpGet = new HttpGet(destUrl);
        httpGet.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("GetOccupantPayerByComplex %s", destUrl));

        APTOccupantPayer occupantPayer = null;
        try {
            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpGet);
            logger.info(String.format("- response %s", response.getStatusLine()));

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return occupantPayer;

            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            logger.info(String.format("- message %s", responseString));

            occupantPayer = APTOccupantPayer.valueOf(responseString);
            // A payer without an occupant or payer code is treated as not found. The follow-up
            // calls need both codes and throw NullPointerException on null, so
            // getOccupantPayerHeadWithPhoneNumber and the member verifier can pass them on without
            // further checks.
            if (
                    occupantPayer == null ||
                    occupantPayer.getOccupantCode() == null ||
                    occupantPayer.getPayerCode() == null
            ) {
                return null;
            }
        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return occupantPayer;
    }

    /**
     * Unlike getOccupantPayerByComplex, null arguments throw NullPointerException here. It
     * resolves the code pair first and returns null when no usable payer exists. Otherwise it
     * delegates to the code-pair overload, so a single call makes two HTTP requests.
     */
    public APTOccupantPayerMember getOccupantPayerHeadWithPhoneNumber(String complexCode, String buildingNo, String unitNo)
            throws IOException {
        if (complexCode == null || buildingNo == null || unitNo == null) throw new NullPointerException();

        APTOccupantPayer occupantPayer = getOccupantPayerByComplex(complexCode, buildingNo, unitNo);
        if (occupantPayer == null) return null;

        return getOccupantPayerHeadWithPhoneNumber(occupantPayer.getOccupantCode(), occupantPayer.getPayerCode());
    }

    /**
     * Returns the head member reduced to a name and a normalized phone number, or null. Null comes
     * back for a non-200 status, a null parse, a missing phone number, or a phone number that
     * fails validation after normalization.
     */
    public APTOccupantPayerMember getOccupantPayerHeadWithPhoneNumber(String occupantCode, String payerCode)
            throws IOException {
        if (occupantCode == null || payerCode == null) throw new NullPointerException();

        String destUrl = String.format("%s/getOccupantPayerHead/%s/%s",
                properties.apiHost,
                encodePathSegment(occupantCode),
                encodePathSegment(payerCode));
        HttpGet httpGet = new HttpGet(destUrl);
        httpGet.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("GetOccupantPayerHeadWithPhoneNumber %s", destUrl));

        APTOccupantPayerMember occupantPayerMember = null;
        try {
            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpGet);
            logger.info(String.format("- response %s", response.getStatusLine()));

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return occupantPayerMember;

            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            logger.info(String.format("- message %s", responseString));

            occupantPayerMember = APTOccupantPayerMember.valueOf(responseString);

            if (occupantPayerMember == null) return occupantPayerMember;

            String name = occupantPayerMember.getName();
            // A missing name does not reject the member; a fixed placeholder text is used instead.
            if (name == null) name = "알 수 없음";

            String phoneNumber = occupantPayerMember.getPhoneNumber();
            // Without a phone number the head is useless to callers, so the whole result is null
            // rather than a member without a phone.
            if (phoneNumber == null) return null;

            // The phone number is normalized by PhoneNumberFormatUtil before validation. The
            // normalized form, not the raw response value, is what goes into the returned member.
            phoneNumber = PhoneNumberFormatUtil.trimAndRemovePhoneNumberSnake(phoneNumber);
            if (PhoneNumberFormatUtil.isPhoneNumber(phoneNumber)) {
                // The member is rebuilt with only name and phoneNumber, so any other fields the
                // response carried are dropped.
                occupantPayerMember = APTOccupantPayerMember
                        .builder()
                        .name(name)
                        .phoneNumber(phoneNumber).build();
            }
            else return null;

        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return occupantPayerMember;
    }

    /**
     * Null codes throw NullPointerException. A non-200 status returns null, which the member
     * verifier treats as no members.
     */
    public List<APTOccupantPayerMember> getOccupantPayerMembers(String occupantCode, String payerCode)
            throws IOException {
        if (occupantCode == null || payerCode == null) throw new NullPointerException();

        String destUrl = String.format("%s/getOccupantPayerMembers/%s/%s",
                properties.apiHost,
                encodePathSegment(occupantCode),
                encodePathSegment(payerCode));
        HttpGet httpGet = new HttpGet(destUrl);
        httpGet.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("GetOccupantPayerMembers %s", destUrl));

        List<APTOccupantPayerMember> occupantPayerMembers = null;
        try {
            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpGet);
            logger.info(String.format("- response %s", response.getStatusLine()));

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(String.format("- message %s", responseString));

                occupantPayerMembers = APTOccupantPayerMember.valueListOf(responseString);
            }
        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return occupantPayerMembers;
    }

    /**
     * The phone number goes into the findUserApplicationRequests path. A null phone or a non-200
     * status returns null.
     */
    public List<APTOccupantPayerApplication> findOccupantPayerApplicationRequests(String phoneNumber)
            throws IOException {
        if (phoneNumber == null) return null;

        String destUrl = String.format("%s/findUserApplicationRequests/%s",
                properties.apiHost,
                encodePathSegment(phoneNumber));
        HttpGet httpGet = new HttpGet(destUrl);
        httpGet.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("FindOccupantPayers %s", destUrl));

        List<APTOccupantPayerApplication> applicationRequests = null;
        try {
            logger.info(String.format("- request destUrl %s", destUrl));

            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpGet);
            logger.info(String.format("- response %s", response.getStatusLine()));

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(String.format("- message %s", responseString));

                applicationRequests = APTOccupantPayerApplication.valueListOf(responseString);
                logger.info("applicationRequests: " + Arrays.deepToString(applicationRequests.toArray()));
            }

        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return applicationRequests;
    }

    /**
     * All four arguments are required and go into four path segments in a fixed order: complex,
     * building, unit, phone. A null argument throws before any request; a non-200 status returns
     * null.
     */
    public APTOccupantPayerApplication getOccupantPayerApplication(String complexCode, String buildingNo, String unitNo, String userPhoneNumber)
            throws IOException {
        if (complexCode == null || buildingNo == null || unitNo == null || userPhoneNumber == null) throw new NullPointerException();

        String destUrl = String.format("%s/readUserApplication/%s/%s/%s/%s",
                properties.apiHost,
                encodePathSegment(complexCode),
                encodePathSegment(buildingNo),
                encodePathSegment(unitNo),
                encodePathSegment(userPhoneNumber));
        HttpGet httpGet = new HttpGet(destUrl);
        httpGet.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("GetOccupantPayerApplication %s", destUrl));

        APTOccupantPayerApplication occupantPayerApplication = null;
        try {
            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpGet);
            logger.info(String.format("- response %s", response.getStatusLine()));

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(String.format("- message %s", responseString));

                occupantPayerApplication = APTOccupantPayerApplication.valueOf(responseString);
            }
        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return occupantPayerApplication;
    }

    public APTOccupantPayerApplication postOccupantPayerApplication(String complexCode, String buildingNo, String unitNo, Boolean isHead, String userName, String userPhoneNumber, String userId)
            throws IOException {
        // userName and isHead are not checked, so they may be null in the request body; every
        // other field must be present or NullPointerException is thrown.
        if (complexCode == null || buildingNo == null || unitNo == null || userPhoneNumber == null || userId == null) throw new NullPointerException();

        String destUrl = String.format("%s/createUserApplication",
                properties.apiHost);

        APTOccupantPayerApplicationRequest request = APTOccupantPayerApplicationRequest
                .builder()
                .complexCode(complexCode)
                .buildingNo(buildingNo)
                .unitNo(unitNo)
                .isHead(isHead)
                .name(userName)
                .phoneNumber(userPhoneNumber)
                .userId(userId)
                .build();

        // Serialized to JSON by Keycloak's JsonSerialization; field names follow the request DTO's
        // serialization.
        String data = JsonSerialization.writeValueAsString(request);

        // The entity is encoded as UTF-8, while the Content-type header below is set separately as
        // application/json without a charset parameter.
        HttpEntity entity = new StringEntity(data, "UTF-8");
        logger.info(String.format("Set request params %s", data));

        HttpPost httpPost = new HttpPost(destUrl);
        httpPost.setHeader("Accept", "*/*");
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setEntity(entity);

        // Only this POST sets timeouts: 30000 ms to connect and 30000 ms to obtain a connection.
        // No socket read timeout is set here, and the GET and DELETE calls keep the client
        // defaults.
        httpPost.setConfig(RequestConfig
                .custom()
                .setConnectTimeout(30000)
                .setConnectionRequestTimeout(30000)
                .build());

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("PostOccupantPayerApplication %s", destUrl));

        APTOccupantPayerApplication occupantPayerApplication = null;
        try {
            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpPost);
            logger.info(String.format("- response %s", response.getStatusLine()));

            // A 200 body is parsed as the created application; any other status returns null, so a
            // rejected create looks like an empty result.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(String.format("- message %s", responseString));

                occupantPayerApplication = APTOccupantPayerApplication.valueOf(responseString);
            }
        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return occupantPayerApplication;
    }

    /**
     * A null id throws NullPointerException. The 200 body is parsed as an application and
     * returned; any other status gives null.
     */
    public APTOccupantPayerApplication deleteOccupantPayerApplication(String applicationId)
            throws IOException {
        if (applicationId == null) throw new NullPointerException();

        String destUrl = String.format("%s/deleteUserApplication/%s",
                properties.apiHost,
                encodePathSegment(applicationId));
        HttpDelete httpDelete = new HttpDelete(destUrl);
        httpDelete.setHeader("Accept", "*/*");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        logger.info(String.format("DeleteOccupantPayerApplication %s", destUrl));

        APTOccupantPayerApplication occupantPayerApplication = null;
        try {
            httpclient = HttpClients.createDefault();
            response = httpclient.execute(httpDelete);
            logger.info(String.format("- response %s", response.getStatusLine()));

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(String.format("- message %s", responseString));

                occupantPayerApplication = APTOccupantPayerApplication.valueOf(responseString);
            }
        } finally {
            if (httpclient != null) httpclient.close();
            if (response != null) response.close();
        }
        return occupantPayerApplication;
    }

    /**
     * True when phoneNumber equals a member's phoneNumber or contactNumber once hyphens are
     * removed from the member's value. The argument itself is not normalized: a member value
     * "010-1234-5678" matches "01012345678" but not "010-1234-5678". A null list or null phone
     * gives false.
     */
    public static boolean isMember(List<APTOccupantPayerMember> members, String phoneNumber) {
        if (members == null || phoneNumber == null) return false;

        // Null and empty member phone numbers are filtered out by Validation::isEmpty before the
        // hyphens are stripped, so the replace never runs on null.
        if (
                members.stream()
                        .map(APTOccupantPayerMember::getPhoneNumber)
                        .filter(not(Validation::isEmpty))
                        .map(src -> src.replaceAll("-",""))
                        .anyMatch(phoneNumber::contentEquals)
        ) return true;
        // Contact numbers are checked only after no primary phone number matched, using the same
        // filter and hyphen stripping.
        if (
                members.stream()
                        .map(APTOccupantPayerMember::getContactNumber)
                        .filter(not(Validation::isEmpty))
                        .map(src -> src.replaceAll("-",""))
                        .anyMatch(phoneNumber::contentEquals)
        ) return true;
        return false;
    }

    // Negates a predicate so method references can be used as filters
    public static <T> Predicate<T> not(Predicate<T> t) {
        return t.negate();
    }
}
