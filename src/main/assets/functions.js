// Reader page script. ReaderWebViewCSS adds it to every chapter it loads and calls the functions
// below through "javascript:" URLs; the page answers through window.NOTIFY (MyJavascriptInterface)
// and window.TextSelection (TextSelectionJavascriptInterface). Coordinates are CSS pixels.
(function () {
	if (window.wooky) return;

	// Highlight colours, as the highlight list shows them.
	var COLORS = { blue: '#b2ccf6', orange: '#f2e99b', yellow: '#f2e99b', green: '#b1cd6d',
		pink: '#fac3df', red: '#fac3df', purple: '#e5c5f3' };

	// Layout set by applyStyle; one screen (page or two-page spread) is pageWidth + pageGap wide.
	var layout = { pageWidth: window.innerWidth, pageGap: 0 };

	function notify() { return window.NOTIFY; }
	function bridge() { return window.TextSelection; }

	function styleElement() {
		var style = document.getElementById('wooky-style');
		if (!style) {
			style = document.createElement('style');
			style.id = 'wooky-style';
			(document.head || document.getElementsByTagName('head')[0] || document.documentElement).appendChild(style);
		}
		return style;
	}

	// Text nodes of the chapter in document order, each with its offset in the chapter's text.
	function textNodes() {
		var list = [];
		if (!document.body) return list;
		var offset = 0;
		var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, {
			acceptNode: function (node) {
				var tag = node.parentNode && node.parentNode.nodeName;
				return (tag === 'SCRIPT' || tag === 'STYLE' || tag === 'NOSCRIPT') ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
			}
		});
		while (walker.nextNode()) {
			list.push({ node: walker.currentNode, start: offset });
			offset += walker.currentNode.data.length;
		}
		return list;
	}

	function chapterText() {
		var nodes = textNodes(), text = '';
		for (var i = 0; i < nodes.length; i++) text += nodes[i].node.data;
		return text;
	}

	// DOM position of a chapter text offset.
	function locate(offset) {
		var nodes = textNodes();
		for (var i = 0; i < nodes.length; i++) {
			var n = nodes[i];
			if (offset <= n.start + n.node.data.length) return { node: n.node, offset: Math.max(0, offset - n.start) };
		}
		if (nodes.length === 0) return null;
		var last = nodes[nodes.length - 1].node;
		return { node: last, offset: last.data.length };
	}

	// Chapter text offset of a DOM position.
	function offsetOf(container, offset) {
		var nodes = textNodes();
		if (container.nodeType !== Node.TEXT_NODE) {
			// A position between children: the text that starts at or after that child.
			var child = container.childNodes[offset];
			for (var j = 0; j < nodes.length; j++) {
				if (!child || child === nodes[j].node || child.contains(nodes[j].node)) return child ? nodes[j].start : -1;
			}
			return -1;
		}
		for (var i = 0; i < nodes.length; i++) {
			if (nodes[i].node === container) return nodes[i].start + offset;
		}
		return -1;
	}

	function rangeOf(start, end) {
		var a = locate(start), b = locate(end);
		if (!a || !b) return null;
		var range = document.createRange();
		range.setStart(a.node, a.offset);
		range.setEnd(b.node, b.offset);
		return range;
	}

	function visibleRects(range) {
		var rects = range.getClientRects(), list = [];
		for (var i = 0; i < rects.length; i++) {
			if (rects[i].width > 0 && rects[i].height > 0) list.push(rects[i]);
		}
		return list;
	}

	// Chapter offset of the character under a point of the screen, or -1.
	function offsetAtPoint(x, y) {
		var caret = document.caretRangeFromPoint ? document.caretRangeFromPoint(x, y) : null;
		if (!caret) return -1;
		var offset = offsetOf(caret.startContainer, caret.startOffset);
		if (offset < 0) return -1;
		var text = chapterText();
		// The caret may sit after the touched character, so the one before is tried too.
		for (var o = offset; o >= offset - 1 && o >= 0; o--) {
			if (o >= text.length) continue;
			var range = rangeOf(o, o + 1);
			var rects = range ? visibleRects(range) : [];
			for (var i = 0; i < rects.length; i++) {
				var r = rects[i];
				if (x >= r.left - 2 && x <= r.right + 2 && y >= r.top - 2 && y <= r.bottom + 2) return o;
			}
		}
		return -1;
	}

	function isWordChar(c) {
		return !/[\s.,;:!?"\u201c\u201d\u201e()\[\]{}\u00ab\u00bb\u2026\u2014\u2013\/]/.test(c);
	}

	// Wraps the text from start to end in spans of the class; empty and blank text is left alone.
	function wrap(start, end, className, index) {
		var nodes = textNodes();
		for (var i = 0; i < nodes.length; i++) {
			var n = nodes[i].node, s = nodes[i].start, e = s + n.data.length;
			if (e <= start || s >= end) continue;
			var a = Math.max(start, s) - s, b = Math.min(end, e) - s;
			if (b <= a) continue;
			if (b < n.data.length) n.splitText(b);
			if (a > 0) n = n.splitText(a);
			if (!/\S/.test(n.data)) continue;
			var span = document.createElement('span');
			span.className = className;
			if (index !== undefined) span.setAttribute('data-hl', index);
			n.parentNode.replaceChild(span, n);
			span.appendChild(n);
		}
	}

	function unwrap(selector) {
		var spans = document.querySelectorAll(selector);
		for (var i = 0; i < spans.length; i++) {
			var span = spans[i], parent = span.parentNode;
			while (span.firstChild) parent.insertBefore(span.firstChild, span);
			parent.removeChild(span);
			parent.normalize();
		}
	}

	window.initEBook = function () {
		var style = styleElement();
		var rules = '.wooky_selection { background-color: #9ecbff; }\n';
		for (var c in COLORS) {
			rules += '.wooky_highlight_' + c + ' { background-color: ' + COLORS[c] + '; }\n'
				+ '.wooky_note_' + c + ' { border-bottom: 2px solid ' + COLORS[c] + '; }\n';
		}
		style.textContent = rules;
		if (!document.getElementById('wooky-end')) {
			var end = document.createElement('span');
			end.id = 'wooky-end';
			document.body.appendChild(end);
		}
	};

	// Lays the chapter out in columns of the screen's height: columns per screen, the gap between
	// screens, the margins around each column and the line height. The third value (a column's
	// width) follows from the others.
	window.applyStyle = function (height, width, columnWidth, columnGap, horizontalPadding, verticalPadding, columns, lineHeight) {
		layout.pageWidth = width;
		layout.pageGap = columnGap;
		var layoutStyle = document.getElementById('wooky-layout');
		if (!layoutStyle) {
			layoutStyle = document.createElement('style');
			layoutStyle.id = 'wooky-layout';
			styleElement().parentNode.insertBefore(layoutStyle, styleElement());
		}
		var gap = 2 * horizontalPadding + columnGap;
		layoutStyle.textContent = 'html { margin: 0; padding: 0; height: ' + height + 'px; }\n'
			+ 'body { margin: 0; padding: ' + verticalPadding + 'px ' + horizontalPadding + 'px; box-sizing: content-box;'
			+ ' height: ' + (height - 2 * verticalPadding) + 'px; width: ' + (width - 2 * horizontalPadding) + 'px;'
			+ ' -webkit-column-count: ' + columns + '; column-count: ' + columns + ';'
			+ ' -webkit-column-gap: ' + gap + 'px; column-gap: ' + gap + 'px; column-fill: auto;'
			+ ' line-height: ' + lineHeight + '; overflow-wrap: break-word; }\n'
			+ 'img, svg, video { max-width: 100%; max-height: ' + (height - 2 * verticalPadding) + 'px; break-inside: avoid; }\n';
		window.setTimeout(function () { notify().styleApplied(); }, 0);
	};

	window.changeLineHeight = function (lineHeight) {
		document.body.style.lineHeight = lineHeight;
	};

	// Reports the characters in the chapter, then its width and number of screens.
	window.getContentWidth = function () {
		var screen = layout.pageWidth + layout.pageGap;
		var end = document.getElementById('wooky-end');
		var x = end ? end.getBoundingClientRect().left + window.scrollX : document.documentElement.scrollWidth - 1;
		var screens = Math.floor(Math.max(0, x) / screen) + 1;
		notify().currentCharCount(chapterText().length);
		notify().contentWidth(String(screens * screen), screens);
	};

	window.scrollToPosition = function (x) {
		window.scrollTo(x, 0);
	};

	// Asks the view to turn to the screen holding the element (an id or an anchor name).
	window.scrollToElementId = function (id) {
		var element = document.getElementById(id) || document.getElementsByName(id)[0];
		if (!element) {
			notify().log('scrollToElementId: no element ' + id);
			return;
		}
		var rect = element.getBoundingClientRect();
		notify().shouldScrollToElementPosition(Math.round(rect.top + window.scrollY), Math.round(rect.left + window.scrollX));
	};

	// Text selection, highlights and notes. Highlights are kept as EBookHighlight's javascript
	// array rows: start$end$-1$class$shareId$time$content$offsetLeft$offsetRight[$note].
	var selection = {
		highlights: [],
		current: null,

		// Selects the word under the point.
		longTouch: function (x, y) {
			var offset = offsetAtPoint(x, y);
			var text = chapterText();
			if (offset < 0 || !isWordChar(text.charAt(offset))) {
				bridge().selectionTriedWithNull();
				return;
			}
			var start = offset, end = offset + 1;
			while (start > 0 && isWordChar(text.charAt(start - 1))) start--;
			while (end < text.length && isWordChar(text.charAt(end))) end++;
			selection.select(start, end);
			selection.selectionChanged();
		},

		// A tap: opens the highlight or note under it, or else ends a selection or toggles the
		// reader's panels.
		checkHighlight: function (x, y) {
			var element = document.elementFromPoint(x, y);
			for (var e = element; e && e !== document.body; e = e.parentNode) {
				if (e.getAttribute && e.getAttribute('data-hl') !== null) {
					var h = selection.highlights[parseInt(e.getAttribute('data-hl'), 10)];
					if (h.cls.indexOf('note') >= 0) bridge().noteSelected(h.start, h.end, h.cls, h.note || '');
					else bridge().highlightSelected(h.start, h.end, h.cls);
					return;
				}
			}
			if (selection.current) {
				selection.clearSelection();
				bridge().endSelectionMode();
				return;
			}
			for (e = element; e && e !== document.body; e = e.parentNode) {
				if (e.nodeName === 'A' && e.getAttribute('href')) return;
			}
			notify().sendOnTouchEvent();
		},

		select: function (start, end) {
			unwrap('span.wooky_selection');
			selection.current = { start: start, end: end };
			wrap(start, end, 'wooky_selection');
		},

		// Drag of the start or end handle; the point is in page coordinates.
		setStartPos: function (x, y) {
			var offset = offsetAtPoint(x - window.scrollX, y - window.scrollY);
			if (selection.current && offset >= 0 && offset < selection.current.end) selection.select(offset, selection.current.end);
		},

		setEndPos: function (x, y) {
			var offset = offsetAtPoint(x - window.scrollX, y - window.scrollY);
			if (selection.current && offset >= selection.current.start) selection.select(selection.current.start, offset + 1);
		},

		// Sends the selection, its text, the handle corners and its bounds to the view.
		selectionChanged: function () {
			var cur = selection.current;
			if (!cur) return;
			var range = rangeOf(cur.start, cur.end);
			var rects = range ? visibleRects(range) : [];
			if (rects.length === 0) return;
			var first = rects[0], last = rects[rects.length - 1], bounds = range.getBoundingClientRect();
			var sx = window.scrollX, sy = window.scrollY;
			var handles = { left: Math.round(first.left + sx), top: Math.round(first.top + sy),
				right: Math.round(last.right + sx), bottom: Math.round(last.bottom + sy) };
			var menu = { left: Math.round(bounds.left + sx), top: Math.round(bounds.top + sy),
				right: Math.round(bounds.right + sx), bottom: Math.round(bounds.bottom + sy) };
			bridge().selectionChanged(cur.start + '$' + cur.end, chapterText().substring(cur.start, cur.end),
				JSON.stringify(handles), JSON.stringify(menu));
		},

		clearSelection: function () {
			unwrap('span.wooky_selection');
			selection.current = null;
			if (window.getSelection) window.getSelection().removeAllRanges();
		},

		// Turns the selection into a highlight (or note) of the colour and opens it.
		addNewHighlight: function (color) {
			selection.addNew('wooky_highlight_' + color, null);
		},

		addNewNote: function (color, note) {
			selection.addNew('wooky_note_' + color, note);
		},

		addNew: function (className, note) {
			var cur = selection.current;
			if (!cur) {
				notify().selectedTextEmpty();
				return;
			}
			selection.clearSelection();
			var text = chapterText();
			// The stored text keeps up to 40 characters around the selection, without outer blanks.
			var from = Math.max(0, cur.start - 40), to = Math.min(text.length, cur.end + 40);
			while (from < cur.start && /\s/.test(text.charAt(from))) from++;
			while (to > cur.end && /\s/.test(text.charAt(to - 1))) to--;
			var h = { start: cur.start, end: cur.end, cls: cur.start + ' ' + className, shareId: 0, time: Date.now(),
				content: text.substring(from, to), left: cur.start - from, right: cur.end - from, note: note };
			selection.highlights.push(h);
			selection.changed();
			if (note !== null) bridge().noteSelected(h.start, h.end, h.cls, note);
			else bridge().highlightSelected(h.start, h.end, h.cls);
		},

		find: function (start, end, cls) {
			for (var i = 0; i < selection.highlights.length; i++) {
				var h = selection.highlights[i];
				if (h.start === start && h.end === end && h.shareId >= 0 && (!cls || h.cls === cls)) return h;
			}
			return null;
		},

		// A new highlight is changed in place; a shared one is marked for removal from the cloud
		// (negative share id) and replaced by a changed copy.
		modify: function (h, cls, note) {
			if (h.shareId > 0) {
				var copy = {};
				for (var k in h) copy[k] = h[k];
				h.shareId = -h.shareId;
				h.time = Date.now();
				copy.shareId = 0;
				selection.highlights.push(copy);
				h = copy;
			}
			h.cls = cls;
			h.note = note;
			h.time = Date.now();
		},

		// A new highlight is dropped, a shared one is marked for removal from the cloud.
		remove: function (h) {
			if (h.shareId > 0) {
				h.shareId = -h.shareId;
				h.time = Date.now();
			} else {
				selection.highlights.splice(selection.highlights.indexOf(h), 1);
			}
			selection.changed();
		},

		updateHighlight: function (start, end, color) {
			var h = selection.find(start, end, null);
			if (!h) return;
			var kind = h.cls.indexOf('note') >= 0 ? 'wooky_note_' : 'wooky_highlight_';
			selection.modify(h, start + ' ' + kind + color, h.note);
			selection.changed();
		},

		removeHighlight: function (start, end, cls) {
			var h = selection.find(start, end, cls) || selection.find(start, end, null);
			if (h) selection.remove(h);
		},

		updateNote: function (start, end, color, note) {
			var h = selection.find(start, end, null);
			if (!h) return;
			selection.modify(h, start + ' wooky_note_' + color, note);
			selection.changed();
		},

		removeNote: function (start, end, cls) {
			selection.removeHighlight(start, end, cls);
		},

		// Asks the view to turn to the screen holding the highlight (from the contents screen's list).
		scrollToHighlight: function (start, end) {
			var range = rangeOf(start, end);
			var rects = range ? visibleRects(range) : [];
			if (rects.length === 0) return;
			notify().shouldScrollToElementPosition(Math.round(rects[0].top + window.scrollY), Math.round(rects[0].left + window.scrollX));
		},

		// Shows the chapter's stored highlights; with no argument it clears them.
		deserializeHighlights: function (data) {
			selection.highlights = [];
			var rows = data ? data.split('|') : [];
			for (var i = 0; i < rows.length; i++) {
				var f = rows[i].split('$');
				if (f.length < 9) continue;
				selection.highlights.push({ start: parseInt(f[0], 10), end: parseInt(f[1], 10), cls: f[3],
					shareId: parseInt(f[4], 10), time: parseInt(f[5], 10), content: decodeURIComponent(f[6]),
					left: parseInt(f[7], 10), right: parseInt(f[8], 10), note: f.length > 9 ? decodeURIComponent(f[9]) : null });
			}
			selection.render();
		},

		serialize: function () {
			var rows = [];
			for (var i = 0; i < selection.highlights.length; i++) {
				var h = selection.highlights[i];
				rows.push([h.start, h.end, -1, h.cls, h.shareId, h.time, encodeURIComponent(h.content), h.left, h.right]
					.join('$') + (h.note !== null && h.note !== undefined ? '$' + encodeURIComponent(h.note) : ''));
			}
			return rows.join('|');
		},

		changed: function () {
			selection.render();
			bridge().serializedHighlights(selection.serialize());
		},

		// Redraws the highlights that are not marked for removal and reports where the notes are.
		render: function () {
			unwrap('span[data-hl]');
			var markers = [], screen = layout.pageWidth + layout.pageGap;
			for (var i = 0; i < selection.highlights.length; i++) {
				var h = selection.highlights[i];
				if (h.shareId < 0) continue;
				var className = h.cls.split(' ').pop();
				wrap(h.start, h.end, className, i);
				if (h.cls.indexOf('note') < 0) continue;
				var range = rangeOf(h.start, h.end);
				var rects = range ? visibleRects(range) : [];
				if (rects.length === 0) continue;
				var left = rects[0].left + window.scrollX;
				markers.push({ highlightId: i, pageNumber: Math.floor(left / screen), topOffset: Math.round(rects[0].top + window.scrollY), colorClass: className });
			}
			notify().highlightMarkersPositionsUpdated(JSON.stringify(markers));
		}
	};

	// Errors inside the selection functions are reported to the view.
	for (var name in selection) {
		if (typeof selection[name] === 'function') (function (fn) {
			selection[name] = function () {
				try {
					return fn.apply(selection, arguments);
				} catch (e) {
					if (bridge()) bridge().jsError(String(e));
				}
			};
		})(selection[name]);
	}

	window.wooky = { selection: selection };
	if (notify()) notify().jsLoaded(1);
})();
