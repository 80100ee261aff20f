package functions;

public interface NullaryFunction {
    Object invoke();
}
