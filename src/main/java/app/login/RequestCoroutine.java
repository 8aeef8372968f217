package app.login;

/**
 * Runs one captured request against the captured repository.
 */
public final class RequestCoroutine extends v4.g_2 implements a5.p_2 {
    public final p5.w_2 $repository;
    public final i.q_2 $request;

    public RequestCoroutine(p5.w_2 client, i.q_2 request, t4.e_2 continuation) {
        super(2, continuation);
        this.$repository = client;
        this.$request = request;
    }

    @Override
    public final t4.e_2 e(Object value, t4.e_2 continuation) {
        return new RequestCoroutine(this.$repository, this.$request, continuation);
    }

    @Override
    public final Object g(Object scope, Object continuation) {
        // Each call builds a new instance through e and calls k, which builds a new t5.h_2. No
        // result is kept between runs.
        return ((RequestCoroutine) e(scope, (t4.e_2) continuation)).k(p4.h_2.a);
    }

    @Override
    public final Object k(Object result) {
        u4.a_2 suspended = u4.a_2.COROUTINE_SUSPENDED;
        q2.n_2.A(result);
        // Executes the request synchronously
        return new t5.h_2(this.$repository, this.$request, false).c();
    }
}
