/*
 * Stand-in for the native library Calnovex.Core: the small XML reader behind the ESI files and the
 * ENI text (esi.c). It reads a UTF-8 document into a tree of elements (local names, attributes,
 * trimmed character data), skips the declaration, processing instructions, comments and DOCTYPE,
 * keeps CDATA as text and decodes the five predefined entities and character references.
 * A document that is not well-formed (unclosed or crossed tags, stray text, a broken tag) gives NULL.
 */
#include "calnovex.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *local_name(const char *q)
{
    const char *c = strchr(q, ':');
    return c ? c + 1 : q;
}

static void text_add(cnx_xml *n, const char *s, size_t k)
{
    size_t old = n->text ? strlen(n->text) : 0;
    char *t = realloc(n->text, old + k + 1);
    if (!t) return;
    memcpy(t + old, s, k);
    t[old + k] = 0;
    n->text = t;
}

static void put_utf8(char **o, unsigned long c)
{
    char *p = *o;
    if (c < 0x80) *p++ = (char)c;
    else if (c < 0x800) { *p++ = (char)(0xC0 | c >> 6); *p++ = (char)(0x80 | (c & 0x3F)); }
    else if (c < 0x10000) { *p++ = (char)(0xE0 | c >> 12); *p++ = (char)(0x80 | (c >> 6 & 0x3F)); *p++ = (char)(0x80 | (c & 0x3F)); }
    else { *p++ = (char)(0xF0 | c >> 18); *p++ = (char)(0x80 | (c >> 12 & 0x3F)); *p++ = (char)(0x80 | (c >> 6 & 0x3F)); *p++ = (char)(0x80 | (c & 0x3F)); }
    *o = p;
}

/* Decodes entities of s[0..k) into a new string; NULL on an unknown or unterminated reference. */
static char *decode(const char *s, size_t k)
{
    static const struct { const char *e; char c; } ents[] = {
        {"lt;", '<'}, {"gt;", '>'}, {"amp;", '&'}, {"quot;", '"'}, {"apos;", '\''}};
    char *out = malloc(k + 1), *o = out;
    if (!out) return NULL;
    for (size_t i = 0; i < k; ) {
        if (s[i] != '&') { *o++ = s[i++]; continue; }
        const char *semi = memchr(s + i, ';', k - i);
        if (!semi) { free(out); return NULL; }
        size_t n = 0;
        for (; n < sizeof ents / sizeof ents[0]; n++)
            if (!strncmp(s + i + 1, ents[n].e, strlen(ents[n].e))) break;
        if (n < sizeof ents / sizeof ents[0]) {
            *o++ = ents[n].c;
        } else if (s[i + 1] == '#') {
            char *end;
            unsigned long c = (s[i + 2] == 'x') ? strtoul(s + i + 3, &end, 16) : strtoul(s + i + 2, &end, 10);
            if (end != semi || c == 0 || c > 0x10FFFF) { free(out); return NULL; }
            put_utf8(&o, c);
        } else {
            free(out);
            return NULL;
        }
        i = (size_t)(semi - s) + 1;
    }
    *o = 0;
    return out;
}

static void trim(char *t)
{
    if (!t) return;
    size_t a = 0, b = strlen(t);
    while (a < b && isspace((unsigned char)t[a])) a++;
    while (b > a && isspace((unsigned char)t[b - 1])) b--;
    memmove(t, t + a, b - a);
    t[b - a] = 0;
}

void cnx_xml_free(cnx_xml *n)
{
    while (n) {
        cnx_xml *next = n->next;
        cnx_xml_free(n->child);
        for (int i = 0; i < 2 * n->nattr; i++) free(n->attr[i]);
        free(n->attr);
        free(n->name);
        free(n->text);
        free(n);
        n = next;
    }
}

#define IS_NAME_END(c) (!(c) || isspace((unsigned char)(c)) || (c) == '/' || (c) == '>' || (c) == '=')

/* Reads a start tag after '<'; returns the position after '>' or NULL. */
static const char *start_tag(const char *p, cnx_xml *n, int *empty)
{
    const char *b = p;
    while (!IS_NAME_END(*p)) p++;
    if (p == b) return NULL;
    n->name = strndup(b, (size_t)(p - b));
    for (;;) {
        while (isspace((unsigned char)*p)) p++;
        if (*p == '>') { *empty = 0; return p + 1; }
        if (p[0] == '/' && p[1] == '>') { *empty = 1; return p + 2; }
        b = p;
        while (!IS_NAME_END(*p)) p++;
        if (p == b) return NULL;
        size_t nl = (size_t)(p - b);
        while (isspace((unsigned char)*p)) p++;
        if (*p++ != '=') return NULL;
        while (isspace((unsigned char)*p)) p++;
        char q = *p++;
        if (q != '"' && q != '\'') return NULL;
        const char *e = strchr(p, q);
        if (!e) return NULL;
        char **a = realloc(n->attr, sizeof(char *) * 2 * (size_t)(n->nattr + 1));
        if (!a) return NULL;
        n->attr = a;
        a[2 * n->nattr] = strndup(b, nl);
        a[2 * n->nattr + 1] = decode(p, (size_t)(e - p));
        n->nattr++;
        if (!a[2 * n->nattr - 1]) return NULL;
        p = e + 1;
    }
}

cnx_xml *cnx_xml_parse(const char *p)
{
    cnx_xml *root = NULL, *cur = NULL;
    if (!p) return NULL;
    if (!strncmp(p, "\xEF\xBB\xBF", 3)) p += 3;
    while (*p) {
        if (*p != '<') {
            const char *e = strchr(p, '<');
            size_t k = e ? (size_t)(e - p) : strlen(p);
            if (!cur) {
                for (size_t i = 0; i < k; i++) if (!isspace((unsigned char)p[i])) goto fail;
            } else {
                char *t = decode(p, k);
                if (!t) goto fail;
                text_add(cur, t, strlen(t));
                free(t);
            }
            p += k;
        } else if (!strncmp(p, "<?", 2)) {
            const char *e = strstr(p, "?>");
            if (!e) goto fail;
            p = e + 2;
        } else if (!strncmp(p, "<!--", 4)) {
            const char *e = strstr(p + 4, "-->");
            if (!e) goto fail;
            p = e + 3;
        } else if (!strncmp(p, "<![CDATA[", 9)) {
            const char *e = strstr(p + 9, "]]>");
            if (!e || !cur) goto fail;
            text_add(cur, p + 9, (size_t)(e - p - 9));
            p = e + 3;
        } else if (!strncmp(p, "<!", 2)) {
            int depth = 0;
            for (p += 2; *p && (*p != '>' || depth); p++) depth += (*p == '[') - (*p == ']');
            if (!*p++) goto fail;
        } else if (p[1] == '/') {
            const char *b = p + 2, *e = b;
            while (!IS_NAME_END(*e)) e++;
            if (!cur || strlen(cur->name) != (size_t)(e - b) || strncmp(cur->name, b, (size_t)(e - b))) goto fail;
            while (isspace((unsigned char)*e)) e++;
            if (*e != '>') goto fail;
            p = e + 1;
            trim(cur->text);
            cur = cur->parent;
        } else {
            cnx_xml *n = calloc(1, sizeof *n);
            int empty = 0;
            if (!n) goto fail;
            const char *e = start_tag(p + 1, n, &empty);
            if (!e || (!cur && root)) { cnx_xml_free(n); goto fail; }
            n->parent = cur;
            if (!cur) root = n;
            else if (!cur->child) cur->child = n;
            else { cnx_xml *c = cur->child; while (c->next) c = c->next; c->next = n; }
            if (!empty) cur = n;
            p = e;
        }
    }
    if (cur || !root) goto fail;
    return root;
fail:
    cnx_xml_free(root);
    return NULL;
}

cnx_xml *cnx_xml_load(const char *path)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = n >= 0 ? malloc((size_t)n + 1) : NULL;
    size_t got = buf ? fread(buf, 1, (size_t)n, f) : 0;
    fclose(f);
    if (!buf) return NULL;
    buf[got] = 0;
    cnx_xml *x = cnx_xml_parse(buf);
    free(buf);
    return x;
}

const char *cnx_xml_name(const cnx_xml *n) { return n ? local_name(n->name) : ""; }

cnx_xml *cnx_xml_next(const cnx_xml *n, const char *name)
{
    for (n = n ? n->next : NULL; n; n = n->next)
        if (!name || !strcmp(local_name(n->name), name)) return (cnx_xml *)n;
    return NULL;
}

cnx_xml *cnx_xml_child(const cnx_xml *n, const char *name)
{
    if (!n || !n->child) return NULL;
    if (!name || !strcmp(local_name(n->child->name), name)) return n->child;
    return cnx_xml_next(n->child, name);
}

/* The element at a '/'-separated path of local names below n (first match at each step). */
cnx_xml *cnx_xml_path(const cnx_xml *n, const char *path)
{
    char step[64];
    while (n && path && *path) {
        size_t k = strcspn(path, "/");
        snprintf(step, sizeof step, "%.*s", (int)k, path);
        n = cnx_xml_child(n, step);
        path += k + (path[k] == '/');
    }
    return (cnx_xml *)n;
}

const char *cnx_xml_attr(const cnx_xml *n, const char *name)
{
    for (int i = 0; n && i < n->nattr; i++)
        if (!strcmp(local_name(n->attr[2 * i]), name)) return n->attr[2 * i + 1];
    return NULL;
}

const char *cnx_xml_text(const cnx_xml *n, const char *path)
{
    n = path ? cnx_xml_path(n, path) : n;
    return n ? (n->text ? n->text : "") : NULL;
}

int cnx_xml_count(const cnx_xml *n, const char *name)
{
    int k = 0;
    for (cnx_xml *c = cnx_xml_child(n, name); c; c = cnx_xml_next(c, name)) k++;
    return k;
}

cnx_xml *cnx_xml_nth(const cnx_xml *n, const char *name, int i)
{
    cnx_xml *c = i >= 0 ? cnx_xml_child(n, name) : NULL;
    while (c && i-- > 0) c = cnx_xml_next(c, name);
    return c;
}
