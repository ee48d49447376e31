#!/usr/bin/python3
"""Stand-in for the real leaf detector, which is outside data that can't be had here.

Writes yolo26n.onnx: a small ONNX graph with the raw output layout that Detector reads,
[1, 5, 1600] (cx, cy, w, h, score in 640-pixel input space, one column per 16x16 cell). Its
scores come from the pixels: how much redder than green each cell is, smoothed; only the local
peak of a red area scores, and the box side grows with the red area around the peak, so a reddish
spot on a green leaf gives a box around the spot and a plain green leaf gives none.
Run with Debian's python3-onnx and python3-numpy: /usr/bin/python3 stubs/make_model.py
"""
import os
import numpy as np
from onnx import TensorProto, checker, helper, numpy_helper, save

CELL, GRID = 16, 40  # 640 / 16
N = GRID * GRID
ys, xs = np.mgrid[0:GRID, 0:GRID].astype(np.float32)
consts = {
    "ch_r": np.array([0], np.int64), "ch_g": np.array([1], np.int64),
    "ch_end_r": np.array([1], np.int64), "ch_end_g": np.array([2], np.int64),
    "axis1": np.array([1], np.int64),
    "gain": np.array(4, np.float32), "zero": np.array(0, np.float32), "one": np.array(1, np.float32),
    # a tiny ramp breaks ties between equal neighbours, so one cell is the peak of a flat area
    "ramp": (np.arange(N, dtype=np.float32) * 1e-7).reshape(1, 1, GRID, GRID),
    "side": np.array(13 * CELL * 1.2, np.float32),
    "cx": ((xs + 0.5) * CELL).reshape(1, 1, N), "cy": ((ys + 0.5) * CELL).reshape(1, 1, N),
    "row": np.array([1, 1, N], np.int64),
}
pool = lambda k, name, i, o: helper.make_node(
    name, [i], [o], kernel_shape=[k, k], strides=[1, 1], pads=[k // 2] * 4,
    **({"count_include_pad": 1} if name == "AveragePool" else {}))
nodes = [
    helper.make_node("Slice", ["images", "ch_r", "ch_end_r", "axis1"], ["r"]),
    helper.make_node("Slice", ["images", "ch_g", "ch_end_g", "axis1"], ["g"]),
    helper.make_node("Sub", ["r", "g"], ["d"]),
    helper.make_node("Mul", ["d", "gain"], ["dg"]),
    helper.make_node("Clip", ["dg", "zero", "one"], ["red"]),  # 1 = clearly redder than green
    helper.make_node("AveragePool", ["red"], ["cells"], kernel_shape=[CELL, CELL], strides=[CELL, CELL]),
    pool(5, "AveragePool", "cells", "near"),        # red share of the 80 px around each cell
    pool(5, "AveragePool", "near", "smooth"),
    helper.make_node("Add", ["smooth", "ramp"], ["field"]),
    pool(5, "MaxPool", "field", "top"),
    helper.make_node("Equal", ["field", "top"], ["is_peak"]),
    helper.make_node("Cast", ["is_peak"], ["peak"], to=TensorProto.FLOAT),
    helper.make_node("Mul", ["near", "peak"], ["score2d"]),
    pool(13, "AveragePool", "cells", "area"),        # red share of the 208 px around each cell
    helper.make_node("Sqrt", ["area"], ["root"]),
    helper.make_node("Mul", ["root", "side"], ["wh2d"]),
    helper.make_node("Reshape", ["wh2d", "row"], ["wh"]),
    helper.make_node("Reshape", ["score2d", "row"], ["score"]),
    helper.make_node("Concat", ["cx", "cy", "wh", "wh", "score"], ["output0"], axis=1),
]
graph = helper.make_graph(
    nodes, "leaf_standin",
    [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, 640, 640])],
    [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 5, N])],
    [numpy_helper.from_array(v, k) for k, v in consts.items()])
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="make_model.py")
model.ir_version = 7
checker.check_model(model)
save(model, os.path.join(os.path.dirname(os.path.abspath(__file__)), "yolo26n.onnx"))
