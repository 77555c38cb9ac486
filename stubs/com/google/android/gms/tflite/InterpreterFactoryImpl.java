// Stand-in for the Google Play services TensorFlow Lite runtime (an inference engine that is not
// served by the registries). org.tensorflow.lite.TensorFlowLite finds this class by name when the
// runtime may come from the system. It reads each model's input and output tensors (names, types,
// shapes) from the .tflite file through the served flatbuffer classes, takes inputs, and infers
// nothing: outputs stay zero. This machine has no GPU or NPU, so delegates are refused.
package com.google.android.gms.tflite;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.InterpreterApi;
import org.tensorflow.lite.InterpreterFactoryApi;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.nnapi.NnApiDelegate;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.TensorType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds an interpreter that reads tensor names, types and shapes from the model's first subgraph
 * and computes nothing. Each run reallocates zero-filled output buffers and copies them into
 * ByteBuffer outputs, while the Play services runtime executes the graph.
 */
public class InterpreterFactoryImpl implements InterpreterFactoryApi {
    @Override
    public InterpreterApi create(File modelFile, InterpreterApi.Options options) {
        try (RandomAccessFile file = new RandomAccessFile(modelFile, "r")) {
            return create(file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length()), options);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the model " + modelFile + ": " + e.getMessage(), e);
        }
    }

    @Override
    public InterpreterApi create(ByteBuffer model, InterpreterApi.Options options) {
        if (!options.getDelegates().isEmpty() || !options.getDelegateFactories().isEmpty()) {
            throw new IllegalArgumentException("No GPU or NPU delegate is available on this device");
        }
        return new StandInInterpreter(model.duplicate().order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * This is a fixed string, not the version of any loaded runtime.
     */
    @Override
    public String runtimeVersion() {
        return "2.16.1-stand-in";
    }

    @Override
    public String schemaVersion() {
        return "3";
    }

    @Override
    public NnApiDelegate.PrivateInterface createNnApiDelegateImpl(NnApiDelegate.Options options) {
        throw new UnsupportedOperationException("NNAPI is not available on this device");
    }

    private static final class StandInInterpreter implements InterpreterApi {
        private final List<StandInTensor> inputs = new ArrayList<>();
        private final List<StandInTensor> outputs = new ArrayList<>();
        private Long lastDuration;

        StandInInterpreter(ByteBuffer buffer) {
            if (!Model.ModelBufferHasIdentifier(buffer)) {
                throw new IllegalArgumentException("The model is not a valid TensorFlow Lite flatbuffer");
            }
            SubGraph graph = Model.getRootAsModel(buffer).subgraphs(0);
            for (int i = 0; i < graph.inputsLength(); i++) {
                inputs.add(new StandInTensor(graph.tensors(graph.inputs(i)), i));
            }
            for (int i = 0; i < graph.outputsLength(); i++) {
                outputs.add(new StandInTensor(graph.tensors(graph.outputs(i)), i));
            }
        }

        @Override
        public void run(Object input, Object output) {
            runForMultipleInputsOutputs(new Object[] {input}, Map.of(0, output));
        }

        @Override
        public void runForMultipleInputsOutputs(Object[] inputValues, Map<Integer, Object> outputValues) {
            // The recorded duration covers this whole Java call, not a native inference as in
            // TensorFlow Lite.
            long start = System.nanoTime();
            if (inputValues.length != inputs.size()) {
                throw new IllegalArgumentException("Expected " + inputs.size() + " inputs, got " + inputValues.length);
            }
            allocateTensors();
            for (int i = 0; i < inputValues.length; i++) {
                inputs.get(i).write(inputValues[i]);
            }
            for (Map.Entry<Integer, Object> output : outputValues.entrySet()) {
                outputs.get(output.getKey()).copyTo(output.getValue());
            }
            lastDuration = System.nanoTime() - start;
        }

        /** Output dimensions that the model leaves open take the batch size of the first input. */
        @Override
        public void allocateTensors() {
            // TensorFlow Lite instead infers open output dimensions by propagating shapes through
            // the graph's operators.
            int batch = inputs.isEmpty() ? 1 : Math.max(1, inputs.get(0).shape.length > 0 ? inputs.get(0).shape[0] : 1);
            for (StandInTensor output : outputs) {
                int[] shape = output.signature.clone();
                for (int d = 0; d < shape.length; d++) {
                    if (shape[d] < 0) {
                        shape[d] = batch;
                    }
                }
                output.setShape(shape);
            }
        }

        @Override
        public void resizeInput(int index, int[] dims) {
            resizeInput(index, dims, false);
        }

        @Override
        public void resizeInput(int index, int[] dims, boolean strict) {
            StandInTensor tensor = inputs.get(index);
            if (strict) {
                if (dims.length != tensor.signature.length) {
                    throw new IllegalArgumentException("Cannot resize input " + index + " to " + Arrays.toString(dims));
                }
                for (int d = 0; d < dims.length; d++) {
                    if (tensor.signature[d] >= 0 && tensor.signature[d] != dims[d]) {
                        throw new IllegalArgumentException("Cannot resize input " + index + " to " + Arrays.toString(dims));
                    }
                }
            }
            tensor.setShape(dims.clone());
        }

        @Override
        public int getInputTensorCount() {
            return inputs.size();
        }

        @Override
        public int getInputIndex(String name) {
            return indexOf(inputs, name);
        }

        @Override
        public Tensor getInputTensor(int index) {
            return inputs.get(index);
        }

        @Override
        public int getOutputTensorCount() {
            return outputs.size();
        }

        @Override
        public int getOutputIndex(String name) {
            return indexOf(outputs, name);
        }

        @Override
        public Tensor getOutputTensor(int index) {
            return outputs.get(index);
        }

        @Override
        public Long getLastNativeInferenceDurationNanoseconds() {
            return lastDuration;
        }

        /**
         * Closing frees nothing, and later calls still work, whereas a closed TensorFlow Lite
         * interpreter throws IllegalStateException.
         */
        @Override
        public void close() {
        }

        private static int indexOf(List<StandInTensor> tensors, String name) {
            for (StandInTensor tensor : tensors) {
                if (tensor.name.equals(name)) {
                    return tensor.index;
                }
            }
            throw new IllegalArgumentException("No tensor named " + name);
        }
    }

    private static final class StandInTensor implements Tensor {
        final String name;
        final int index;
        final int[] signature;
        private final DataType dataType;
        int[] shape;
        private ByteBuffer data;

        StandInTensor(org.tensorflow.lite.schema.Tensor tensor, int index) {
            this.name = tensor.name();
            this.index = index;
            this.dataType = dataTypeOf(tensor.type());
            int[] shape = new int[tensor.shapeLength()];
            for (int d = 0; d < shape.length; d++) {
                shape[d] = tensor.shape(d);
            }
            int[] signature = shape.clone();
            if (tensor.shapeSignatureLength() == shape.length) {
                for (int d = 0; d < shape.length; d++) {
                    signature[d] = tensor.shapeSignature(d);
                }
            }
            this.signature = signature;
            setShape(shape);
        }

        void setShape(int[] shape) {
            this.shape = shape;
            this.data = ByteBuffer.allocateDirect(numBytes()).order(ByteOrder.nativeOrder());
        }

        /**
         * An array input passes the check, but its values are never stored, unlike TensorFlow
         * Lite, which copies arrays into the tensor.
         */
        void write(Object value) {
            if (value instanceof ByteBuffer) {
                ByteBuffer input = ((ByteBuffer) value).duplicate();
                if (input.remaining() != numBytes()) {
                    throw new IllegalArgumentException("Input " + name + " takes " + numBytes()
                            + " bytes, got " + input.remaining());
                }
                data.clear();
                data.put(input);
                data.rewind();
            } else if (value == null || !value.getClass().isArray()) {
                throw new IllegalArgumentException("Input " + name + " must be a ByteBuffer or an array");
            }
        }

        /**
         * Outputs given as Java arrays are left untouched here, whereas TensorFlow Lite fills them
         * with the results.
         */
        void copyTo(Object output) {
            if (output instanceof ByteBuffer) {
                ((ByteBuffer) output).put(data.duplicate());
            }
        }

        @Override
        public DataType dataType() {
            return dataType;
        }

        @Override
        public int numDimensions() {
            return shape.length;
        }

        @Override
        public int numBytes() {
            return numElements() * Math.max(1, dataType.byteSize());
        }

        @Override
        public int numElements() {
            int count = 1;
            for (int dim : shape) {
                count *= Math.max(0, dim);
            }
            return count;
        }

        @Override
        public int[] shape() {
            return shape;
        }

        @Override
        public int[] shapeSignature() {
            return signature;
        }

        @Override
        public int index() {
            return index;
        }

        @Override
        public String name() {
            return name;
        }

        /**
         * The scale and zero point are always zero here, not the values the model stores for the
         * tensor.
         */
        @Override
        public QuantizationParams quantizationParams() {
            return new QuantizationParams(0f, 0);
        }

        @Override
        public ByteBuffer asReadOnlyBuffer() {
            return data.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
        }

        private static DataType dataTypeOf(byte type) {
            switch (type) {
                case TensorType.FLOAT32: return DataType.FLOAT32;
                case TensorType.INT32: return DataType.INT32;
                case TensorType.UINT8: return DataType.UINT8;
                case TensorType.INT64: return DataType.INT64;
                case TensorType.STRING: return DataType.STRING;
                case TensorType.BOOL: return DataType.BOOL;
                case TensorType.INT16: return DataType.INT16;
                case TensorType.INT8: return DataType.INT8;
                default: throw new IllegalArgumentException("Unsupported tensor type " + TensorType.name(type));
            }
        }
    }
}
