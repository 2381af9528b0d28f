/*
 * Holds one element of an environment as its name, type and function signature, with an optional
 * BSON document describing the function.
 */
package t3.utils;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.bson.Document;

public class EnvironmentElement {
    private final String name;
    private final String type;
    private final String functionSignature;
    private final Document functionDescription;

    /**
     * All three values are required, and a null throws a NullPointerException. No description is
     * kept, so getFunctionDescription() returns an empty Optional.
     */
    public EnvironmentElement(String name, String type, String functionSignature) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(functionSignature);
        this.name = name;
        this.type = type;
        this.functionSignature = functionSignature;
        this.functionDescription = null;
    }

    public EnvironmentElement(String name, String type, String functionSignature, Document functionDescription) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(functionSignature);
        Preconditions.checkNotNull(functionDescription);
        this.name = name;
        this.type = type;
        this.functionSignature = functionSignature;
        // Document.append() adds the signature to the caller's document and returns that same
        // document, so the stored description and the caller's object are one instance, and any
        // existing signature key is replaced.
        this.functionDescription = functionDescription.append("signature", this.functionSignature);
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getFunctionSignature() {
        return this.functionSignature;
    }

    /**
     * Empty only for elements built with the three-argument constructor.
     */
    public Optional<Document> getFunctionDescription() {
        return Optional.ofNullable(this.functionDescription);
    }

    @Override
    public String toString() {
        return "EnvironmentElement{name='" + this.name + '\'' + ", type='" + this.type + '\'' + ", functionSignature='" + this.functionSignature + '\'' + ", functionDescription=" + this.functionDescription + '}';
    }
}
