/*
 * Reads one category's bases through the request client's test API service from StubServer and
 * checks the decoded names, in order, and a file count.
 */
package com.leo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.response.MyBaseDataResponse;
import com.leo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StubServerClientTest {
    static {
        // Calling StubServer.get() once, when the class loads, has it ready before the first test
        // sends a request.
        StubServer.get();
    }

    @Test
    public void theRequestClientReadsACategoryOfBasesFromTheServer() {
        OkJson<MyBaseDataResponse> reply = XbaseRequestClient.Instance.getTestApiService()
                .getMyBaseList(XBaseHeader.Instance.getHeadersMap(), "travel", 0).toBlocking().first();
        assertTrue(reply.ok);
        List<String> names = new ArrayList<>();
        for (JSONMyBaseBean base : reply.data.list) {
            names.add(base.name);
        }
        assertEquals(Arrays.asList("Mountain trips", "City walks"), names);
        assertEquals(3, reply.data.list.get(0).nFiles);
    }
}
