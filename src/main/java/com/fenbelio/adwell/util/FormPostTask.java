/*
 * Posts a form and turns the server's answer into one of three listener outcomes: completed,
 * failed, or a single validation error. Any 200 response counts as success, because processStream
 * ignores the body and returns true. On a 400 response, processErrorResponse parses the JSON error
 * body with Gson into ValidationStatus and keeps the first error in mValidationError.
 * PostListenerWrapper, installed through setPostListener, then reports that error instead of a
 * plain failure once the base class signals a failed download.
 */
package com.fenbelio.adwell.util;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;

import org.apache.http.HttpStatus;

/** An {@link DownloadTask} that posts to a form url and waits for success status. */
public class FormPostTask extends DownloadTask<Boolean>
{
    private static final String LOG_TAG = "FormPostTask";

    public interface FormPostListener
    {
        public void onPostCompleted();
        public void onPostFailed();
        public void onPostValidationError(ValidationError error);
    }

    /**
     * Adapts the base class's two-outcome listener to FormPostListener. As an inner class it reads
     * the enclosing task's mValidationError, which processErrorResponse set on the background
     * thread before onPostExecute runs.
     */
    private class PostListenerWrapper implements DownloadListener<Boolean>
    {
        private final FormPostListener mListener;

        PostListenerWrapper(FormPostListener listener)
        {
            mListener = listener;
        }

        @Override
        public void onDownloadCompleted(DownloadTask<Boolean> task, Boolean result)
        {
            // The result is always true here, since processStream returns nothing else.
            if (mListener != null) mListener.onPostCompleted();
        }

        @Override
        public void onDownloadFailed(DownloadTask<Boolean> task)
        {
            if (mListener != null)
            {
                // A non-400 error, a body that yields no error, an exception or a cancellation
                // leaves this null, which gives onPostFailed.
                if (mValidationError != null)
                {
                    mListener.onPostValidationError(mValidationError);
                }
                else
                {
                    mListener.onPostFailed();
                }
            }
        }
    }

    /**
     * A plain holder filled by ValidationStatus; every field may be null except message, which is
     * always set when one is built.
     */
    public static class ValidationError
    {
        /** If the error is associated with a page, this will be set to the page id. */
        public String id;

        /** The name of the field (for example 'login' or 'password'). */
        public String field;

        /** The string description of the error (for example, 'That password doesn't match the username.'). */
        public String message;
    }

    /** A class that parses Dwell validation errors from the API:
     * {"status":"error","error":{"password":"doesn't exist","personal":{"Signup Email":"isn't a valid e-mail address"}}}
     */
    private static class ValidationStatus
    {
        /**
         * Gson fills these private fields by reflection from the matching JSON keys, so the class
         * needs no setters.
         */
        @SerializedName("status")
        private String mStatus;

        // The id of the page the error is associated with.
        @SerializedName("id")
        private String mId;

        /**
         * Gson deserializes nested objects as maps, arrays as lists and text as strings, which is
         * why getFirstError tests for those types; numbers or booleans fall through to
         * unknownError.
         */
        @SerializedName("error")
        private Map<String, Object> mErrors; // Map of names to Object (String if a leaf, Map if a sub object)

        public boolean isValidationError()
        {
            return "error".equals(mStatus);
        }

        /**
         * Returns null unless the status is "error" and the map has entries. The page id, when
         * present, is copied onto whatever error is found.
         */
        public ValidationError getFirstError()
        {
            ValidationError error = null;

            if (isValidationError() && mErrors != null && !mErrors.isEmpty())
            {
                error = getFirstError(null, mErrors);

                if (error != null && mId != null)
                {
                    error.id = mId;
                }
            }

            return error;
        }

        /**
         * Follows only the first key at each level. For {"personal":{"Signup Email":["isn't a
         * valid e-mail address"]}}, the field is "Signup Email". A plain string value, as in the
         * class comment's example, is that field's message.
         */
        private static ValidationError getFirstError(String parentField, Map<String, Object> errors)
        {
            ValidationError firstError;

            if (!errors.isEmpty())
            {
                String field = errors.keySet().iterator().next();
                Object data = errors.get(field);

                if (data instanceof Map)
                {
                    firstError = getFirstError(field, (Map<String, Object>)data);
                }
                else if (data instanceof Collection)
                {
                    firstError = getFirstError(field, (Collection<String>)data);
                }
                else if (data instanceof String[])
                {
                    firstError = getFirstError(field, (String[])data);
                }
                else if (data instanceof String)
                {
                    firstError = getFirstError(field, new String[] { (String)data });
                }
                else
                {
                    if (Log.i()) Log.i(LOG_TAG, "Unexpected error data type for " + field);
                    firstError = unknownError(field);
                }
            }
            else
            {
                // Reached only on recursion into an empty nested object, because the top level
                // checks for an empty map first. The error then names the parent key, for example
                // {"personal":{}} gives field "personal".
                if (Log.i()) Log.i(LOG_TAG, "Empty error map for " + parentField);
                firstError = unknownError(parentField);
            }

            return firstError;
        }

        private static ValidationError getFirstError(String field, Collection<String> errors)
        {
            return getFirstError(field, errors.toArray(new String[0]));
        }

        private static ValidationError getFirstError(String field, String[] errors)
        {
            ValidationError e;

            if (errors.length > 0)
            {
                e = new ValidationError();
                e.field = field;
                e.message = errors[0];

                // For field "password" and message "doesn't exist" this yields "That password
                // doesn't exist.". A message that starts with a capital, such as "Password is
                // required", is kept unchanged as a full sentence.
                if (e.message.length() > 0 && !Character.isUpperCase(e.message.charAt(0)))
                {
                    // Augment error with field name.
                    e.message = "That " + e.field + " " + e.message + ".";
                }
            }
            else
            {
                if (Log.i()) Log.i(LOG_TAG, "Empty error array for " + field);

                // For example, field "login" with an empty array gives "That login has a problem."
                e = unknownError(field);
            }

            return e;
        }

        private static ValidationError unknownError(String field)
        {
            ValidationError error = new ValidationError();
            error.field = field;
            error.message = "That " + error.field + " has a problem.";
            return error;
        }
    }

    private ValidationError mValidationError = null;

    /**
     * Null clears the listener; otherwise the listener is wrapped so that a failure can carry the
     * validation error.
     */
    public void setPostListener(FormPostListener listener)
    {
        if (listener == null)
        {
            setListener(null);
        }
        else
        {
            setListener(new PostListenerWrapper(listener));
        }
    }

    @Override
    protected void processErrorResponse(HttpURLConnection urlConnection)
    {
        try
        {
            // Only 400 responses are parsed for validation JSON; any other error code leaves
            // mValidationError null, and the post ends as onPostFailed.
            if (urlConnection.getResponseCode() == HttpStatus.SC_BAD_REQUEST)
            {
                InputStream errorStream = urlConnection.getErrorStream();

                if (errorStream != null)
                {
                    BufferedInputStream bis = null;

                    try
                    {
                        bis = new BufferedInputStream(errorStream);

                        // Reads the whole body and decodes it with the platform's default charset.
                        byte[] data = IOUtils.toByteArray(errorStream);

                        String json = new String(data);

                        if (Log.v()) Log.v(LOG_TAG, "Got error response: " + json);

                        Gson gson = new Gson();

                        ValidationStatus status = gson.fromJson(json, ValidationStatus.class);

                        if (status.isValidationError())
                        {
                            mValidationError = status.getFirstError();
                        }
                    }
                    finally
                    {
                        if (bis != null) bis.close();
                        if (errorStream != null) errorStream.close();
                    }
                }
            }
        }
        catch (IOException e)
        {
            // An I/O error here only loses the validation detail; the result is still null, so the
            // post is reported as failed.
            Log.w(LOG_TAG, "I/O error while processing error stream from " + getUrl(), e);
        }
    }

    /**
     * The body is not read; the base class closes the stream afterwards.
     */
    @Override
    protected Boolean processStream(InputStream inputStream) throws IOException
    {
        // FYI, we assume status code 200 = OK.
        return true;
    }
}
