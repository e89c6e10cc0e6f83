package retrofit;

import java.lang.reflect.Type;

/**
 * The error a LanravoCallback hands to its failure method: a copy of the RetrofitError that
 * Retrofit reported, with the same message, URL, response, kind and cause. It lives in package
 * retrofit because RetrofitError's constructor is package-private.
 */
public class SkillzError extends RetrofitError {

    private final RetrofitError error;

    public SkillzError(RetrofitError error) {
        super(error.getMessage(), error.getUrl(), error.getResponse(), null, error.getSuccessType(),
                error.getKind(), error.getCause());
        this.error = error;
        setStackTrace(error.getStackTrace());
    }

    /**
     * The converter of the original error is not reachable from here, so the body is read
     * through that error.
     */
    @Override
    public Object getBodyAs(Type type) {
        return error.getBodyAs(type);
    }
}
