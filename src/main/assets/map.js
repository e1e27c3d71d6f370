// A plain tile map for the app's map pages. Tiles come from the template in the page's tilesURL
// query parameter ({z}, {x}, {y}, {s}); markers, circles and polygons are drawn over them.
// Drag pans, the +/- buttons and the wheel zoom; a tap that does not drag calls map.onclick([lat, lon]).
var SVG_NS = 'http://www.w3.org/2000/svg';

function onBridge(fn) {
    if (window.WebViewJavascriptBridge) fn(window.WebViewJavascriptBridge);
    else document.addEventListener('WebViewJavascriptBridgeReady', function () { fn(window.WebViewJavascriptBridge); });
}

function TileMap(el) {
    var q = /[?&]tilesURL=([^&]*)/.exec(location.search), map = this, down = null;
    this.tiles = q ? decodeURIComponent(q[1].replace(/\+/g, ' ')) : '';
    this.el = el; this.zoom = 13; this.lat = 0; this.lon = 0; this.items = []; this.onclick = null;
    el.style.cssText += ';position:relative;overflow:hidden;touch-action:none;background:#ddd';
    this.layer = el.appendChild(document.createElement('div'));
    this.svg = el.appendChild(document.createElementNS(SVG_NS, 'svg'));
    this.svg.style.cssText = 'position:absolute;left:0;top:0;width:100%;height:100%;pointer-events:none';
    this.marks = el.appendChild(document.createElement('div'));
    ['+', '-'].forEach(function (sign, i) {
        var b = el.appendChild(document.createElement('div'));
        b.textContent = sign;
        b.style.cssText = 'position:absolute;right:8px;top:' + (8 + i * 44) + 'px;width:40px;height:40px;font:28px sans-serif;'
            + 'text-align:center;line-height:38px;background:#fff;border:1px solid #888;border-radius:4px;z-index:2';
        b.onpointerdown = function (e) { e.stopPropagation(); map.setZoom(map.zoom + (i ? -1 : 1)); };
    });
    el.addEventListener('wheel', function (e) { e.preventDefault(); map.setZoom(map.zoom + (e.deltaY < 0 ? 1 : -1)); });
    el.addEventListener('pointerdown', function (e) {
        down = { x: e.clientX, y: e.clientY, c: map.project(map.lat, map.lon), moved: false, target: e.target };
    });
    el.addEventListener('pointermove', function (e) {
        if (!down) return;
        var dx = e.clientX - down.x, dy = e.clientY - down.y;
        if (Math.abs(dx) + Math.abs(dy) > 6) down.moved = true;
        if (!down.moved) return;
        var c = map.unproject(down.c.x - dx, down.c.y - dy);
        map.setView(c[0], c[1]);
    });
    el.addEventListener('pointerup', function (e) {
        var d = down;
        down = null;
        if (!d || d.moved) return;
        if (d.target.item && d.target.item.onclick) { d.target.item.onclick(); return; }
        var r = el.getBoundingClientRect(), c = map.project(map.lat, map.lon);
        if (map.onclick) map.onclick(map.unproject(c.x + e.clientX - r.left - r.width / 2, c.y + e.clientY - r.top - r.height / 2));
    });
    window.addEventListener('resize', function () { map.render(); });
}

TileMap.prototype.size = function () { return 256 * Math.pow(2, this.zoom); };
TileMap.prototype.project = function (lat, lon) {
    var s = Math.sin(lat * Math.PI / 180), n = this.size();
    return { x: (lon + 180) / 360 * n, y: (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n };
};
TileMap.prototype.unproject = function (x, y) {
    var n = this.size(), k = Math.PI - 2 * Math.PI * y / n;
    return [Math.atan((Math.exp(k) - Math.exp(-k)) / 2) * 180 / Math.PI, x / n * 360 - 180];
};
TileMap.prototype.px = function (lat, lon) {
    var p = this.project(lat, lon), c = this.project(this.lat, this.lon);
    return { x: p.x - c.x + this.el.clientWidth / 2, y: p.y - c.y + this.el.clientHeight / 2 };
};
TileMap.prototype.setView = function (lat, lon, zoom) {
    this.lat = lat; this.lon = lon;
    if (zoom) this.zoom = zoom;
    this.render();
};
TileMap.prototype.setZoom = function (zoom) { this.setView(this.lat, this.lon, Math.max(2, Math.min(18, zoom))); };
// Centres on the points and takes the largest zoom that shows them all.
TileMap.prototype.fit = function (points) {
    if (!points.length) return;
    var lats = points.map(function (p) { return p[0]; }), lons = points.map(function (p) { return p[1]; });
    var s = Math.min.apply(null, lats), n = Math.max.apply(null, lats), w = Math.min.apply(null, lons), e = Math.max.apply(null, lons);
    for (this.zoom = 17; this.zoom > 2; this.zoom--) {
        var a = this.project(n, w), b = this.project(s, e);
        if (b.x - a.x < this.el.clientWidth * 0.9 && b.y - a.y < this.el.clientHeight * 0.9) break;
    }
    this.setView((s + n) / 2, (w + e) / 2);
};
TileMap.prototype.add = function (item) { this.items.push(item); this.render(); return item; };
TileMap.prototype.remove = function (item) {
    var i = this.items.indexOf(item);
    if (i >= 0) this.items.splice(i, 1);
    this.render();
};
TileMap.prototype.render = function () {
    var w = this.el.clientWidth, h = this.el.clientHeight, c = this.project(this.lat, this.lon), n = Math.pow(2, this.zoom);
    var ox = c.x - w / 2, oy = c.y - h / 2;
    this.layer.innerHTML = ''; this.marks.innerHTML = ''; this.svg.innerHTML = '';
    for (var tx = Math.floor(ox / 256); tx * 256 < ox + w; tx++)
        for (var ty = Math.max(0, Math.floor(oy / 256)); ty * 256 < oy + h && ty < n; ty++) {
            var img = this.layer.appendChild(document.createElement('img'));
            img.src = this.tiles.replace('{z}', this.zoom).replace('{x}', (tx % n + n) % n).replace('{y}', ty).replace('{s}', 'a');
            img.style.cssText = 'position:absolute;width:256px;height:256px;left:' + (tx * 256 - ox) + 'px;top:' + (ty * 256 - oy) + 'px';
        }
    for (var i = 0; i < this.items.length; i++) this.items[i].draw(this);
};

// A label at a point; onclick runs when it is tapped.
TileMap.prototype.marker = function (lat, lon, text, color, onclick) {
    return { lat: lat, lon: lon, onclick: onclick, draw: function (map) {
        var p = map.px(lat, lon), d = map.marks.appendChild(document.createElement('div'));
        d.item = this;
        d.textContent = text;
        d.style.cssText = 'position:absolute;transform:translate(-50%,-100%);padding:2px 6px;border-radius:4px;color:#fff;'
            + 'font:14px sans-serif;white-space:nowrap;background:' + color + ';left:' + p.x + 'px;top:' + p.y + 'px';
    } };
};
// The driver's own position, an arrow turned by the bearing (negative: no bearing, a dot).
TileMap.prototype.arrow = function (lat, lon, bearing) {
    return { draw: function (map) {
        var p = map.px(lat, lon), d = map.marks.appendChild(document.createElement('div'));
        d.textContent = bearing >= 0 ? '\u25B2' : '\u25CF';
        d.style.cssText = 'position:absolute;color:#1565c0;font:24px sans-serif;left:' + p.x + 'px;top:' + p.y + 'px;'
            + 'transform:translate(-50%,-50%) rotate(' + Math.max(0, bearing) + 'deg)';
    } };
};
TileMap.prototype.circle = function (lat, lon, radius) {
    return { draw: function (map) {
        var p = map.px(lat, lon), c = map.svg.appendChild(document.createElementNS(SVG_NS, 'circle'));
        c.setAttribute('cx', p.x); c.setAttribute('cy', p.y);
        c.setAttribute('r', radius * map.size() / (40075016.686 * Math.cos(lat * Math.PI / 180)));
        c.setAttribute('style', 'fill:rgba(21,101,192,.2);stroke:#1565c0;stroke-width:2');
    } };
};
// points: [[lat, lon], ...]
TileMap.prototype.polygon = function (points) {
    return { draw: function (map) {
        var g = map.svg.appendChild(document.createElementNS(SVG_NS, 'polygon'));
        g.setAttribute('points', points.map(function (pt) { var p = map.px(pt[0], pt[1]); return p.x + ',' + p.y; }).join(' '));
        g.setAttribute('style', 'fill:rgba(21,101,192,.2);stroke:#1565c0;stroke-width:2');
    } };
};
