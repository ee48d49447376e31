#!/usr/bin/python3
"""Test data for Detector's rules: two ONNX models that ignore the image and always return the
same raw [1, 5, N] output (cx, cy, w, h, score in 640-pixel input space).
fixed_boxes.onnx: A 0.9 and B 0.5 overlapping it (IoU 0.82), C 0.3 apart, D 0.2 below the box
threshold, E 0.26 over the letterbox's top-left corner.
faint_box.onnx: one box at 0.3, above the box threshold and below the screen threshold.
Run with Debian's python3-onnx: /usr/bin/python3 src/test/resources/make_fixed_models.py
"""
import os
import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

def write(name, rows):
    out = np.array(rows, np.float32).T.reshape(1, 5, len(rows))
    graph = helper.make_graph(
        [helper.make_node("Constant", [], ["output0"], value=numpy_helper.from_array(out))], "fixed",
        [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, 640, 640])],
        [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 5, len(rows)])])
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 7
    save(model, os.path.join(os.path.dirname(os.path.abspath(__file__)), name))

write("fixed_boxes.onnx", [[100, 180, 40, 40, 0.9], [104, 180, 40, 40, 0.5], [400, 400, 40, 40, 0.3],
                           [500, 300, 40, 40, 0.2], [10, 90, 40, 40, 0.26]])
write("faint_box.onnx", [[300, 300, 40, 40, 0.3]])
