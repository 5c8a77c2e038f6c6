/*
 * Holds an agent reply as one string; each getReader call returns a fresh reader starting at the
 * beginning of that string.
 */
package ds.cs;

import java.io.BufferedReader;
import java.io.StringReader;

public class AgentResponse extends AgentItem {

    // Data.
    private String fData;

    public BufferedReader getReader() {
        return new BufferedReader(new StringReader(fData));
    }

    public void setData(String data) {
        fData = data;
    }

    public String getData() {
        return fData;
    }

}
